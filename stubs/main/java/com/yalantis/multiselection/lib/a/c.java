// Stand-in for the Yalantis multi-selection library's right-list adapter (com.yalantis.multiselection.lib.a.c,
// obfuscated name kept): the chosen items, shown in the sidebar; b(int) reads one.
package com.yalantis.multiselection.lib.a;

import android.support.v7.widget.RecyclerView;

public abstract class c<T, VH extends RecyclerView.ViewHolder> extends a<T, VH> {

    public c() {
    }

    public T b(int position) {
        return getItemAt(position);
    }
}
