package com.dallavan.videoeditorv2.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The vertical list layout of the studio lists.
 */
public class LayoutMangager extends LinearLayoutManager {

    /**
     * Keeps LinearLayoutManager's defaults: vertical, not reversed.
     */
    public LayoutMangager(Context context) {
        super(context);
    }
}
