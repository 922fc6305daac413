package com.dallavan.videoeditorv2.listener;

import com.dallavan.videoeditorv2.model.VideoModel;

import java.util.List;

/**
 * Receives the list after its order or content changed.
 */
public interface SortChangeListener {
    /**
     * list is the whole list in its new order.
     */
    void onSortChanged(List<VideoModel> list);
}
