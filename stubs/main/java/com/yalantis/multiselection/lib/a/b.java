// Stand-in for the Yalantis multi-selection library's left-list adapter (com.yalantis.multiselection.lib.a.b,
// obfuscated name kept): the items still to choose from; d(int) reads one.
package com.yalantis.multiselection.lib.a;

import android.support.v7.widget.RecyclerView;

public abstract class b<T, VH extends RecyclerView.ViewHolder> extends a<T, VH> {

    // The class only fixes the item type.
    public b(Class<T> type) {
    }

    public T d(int position) {
        return getItemAt(position);
    }
}
