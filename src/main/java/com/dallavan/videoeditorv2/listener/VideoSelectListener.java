package com.dallavan.videoeditorv2.listener;

/**
 * Tells which row of a gallery list was tapped.
 */
public interface VideoSelectListener {
    /**
     * position indexes the list the adapter shows.
     */
    void onGalleryFileSelectListener(int position);
}
