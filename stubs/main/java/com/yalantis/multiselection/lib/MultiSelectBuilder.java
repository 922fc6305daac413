// Stand-in for the Yalantis multi-selection library's MultiSelectBuilder: mounts two lists side by side
// on the given ViewGroup (the left one fills the space, the right one is a sidebar of the given width in dp).
package com.yalantis.multiselection.lib;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.yalantis.multiselection.lib.a.b;
import com.yalantis.multiselection.lib.a.c;

public class MultiSelectBuilder<T> {
    private Context context;
    private ViewGroup container;
    private int sidebarWidth;
    private b<T, ?> leftAdapter;
    private c<T, ?> rightAdapter;

    // The class only fixes the item type.
    public MultiSelectBuilder(Class<T> type) {
    }

    public MultiSelectBuilder<T> withContext(Context context) {
        this.context = context;
        return this;
    }

    public MultiSelectBuilder<T> mountOn(ViewGroup container) {
        this.container = container;
        return this;
    }

    public MultiSelectBuilder<T> withSidebarWidth(int dp) {
        sidebarWidth = dp;
        return this;
    }

    public MultiSelectBuilder<T> withLeftAdapter(b<T, ?> adapter) {
        leftAdapter = adapter;
        return this;
    }

    public MultiSelectBuilder<T> withRightAdapter(c<T, ?> adapter) {
        rightAdapter = adapter;
        return this;
    }

    public MultiSelect<T> build() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        RecyclerView left = new RecyclerView(context);
        left.setLayoutManager(new LinearLayoutManager(context));
        left.setAdapter(leftAdapter);
        row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        RecyclerView right = new RecyclerView(context);
        right.setLayoutManager(new LinearLayoutManager(context));
        right.setAdapter(rightAdapter);
        int width = Math.round(sidebarWidth * context.getResources().getDisplayMetrics().density);
        row.addView(right, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new MultiSelect<>(leftAdapter, rightAdapter);
    }
}
