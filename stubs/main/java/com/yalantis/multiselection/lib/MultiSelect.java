// Stand-in for the Yalantis multi-selection library's MultiSelect: moves items between the left list
// (to choose from) and the right list (chosen), as built by MultiSelectBuilder.
package com.yalantis.multiselection.lib;

import com.yalantis.multiselection.lib.a.b;
import com.yalantis.multiselection.lib.a.c;

import java.util.ArrayList;
import java.util.List;

public class MultiSelect<T> {
    private final b<T, ?> left;
    private final c<T, ?> right;
    // The left list's order when built, so a deselected item goes back to its place.
    private final List<T> order;

    MultiSelect(b<T, ?> left, c<T, ?> right) {
        this.left = left;
        this.right = right;
        order = new ArrayList<>(left.getItems());
    }

    public void select(int position) {
        T item = left.getItemAt(position);
        left.removeItemAt(position);
        right.add(item, false);
    }

    public void deselect(int position) {
        T item = right.getItemAt(position);
        right.removeItemAt(position);
        int index = 0;
        for (T t : left.getItems()) {
            if (order.indexOf(t) < order.indexOf(item)) {
                index++;
            }
        }
        left.add(index, item);
    }

    public List<T> getSelectedItems() {
        return new ArrayList<>(right.getItems());
    }
}
