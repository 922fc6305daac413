// Stand-in for the Yalantis multi-selection library's common list adapter (com.yalantis.multiselection.lib.a.a,
// obfuscated name kept): holds the items of one of the two lists; a.b (left) and a.c (right) extend it.
package com.yalantis.multiselection.lib.a;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class a<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final List<T> items = new ArrayList<>();

    public List<T> getItems() {
        return items;
    }

    public T getItemAt(int position) {
        return items.get(position);
    }

    // Appends the item; with silent true the list is not told to redraw.
    public void add(T item, boolean silent) {
        items.add(item);
        if (!silent) {
            notifyItemInserted(items.size() - 1);
        }
    }

    public void add(int position, T item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void addAll(List<T> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void removeItemAt(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Nothing is bound at this level; subclasses fill their rows and call this first.
    @Override
    public void onBindViewHolder(VH holder, int position) {
    }
}
