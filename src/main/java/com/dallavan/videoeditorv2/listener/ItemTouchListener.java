package com.dallavan.videoeditorv2.listener;

/**
 * Drag and swipe events of a reorderable list: onItemMove returns true when the item moved.
 */
public interface ItemTouchListener {
    /**
     * from and to are list positions. Return false when the move is refused.
     */
    boolean onItemMove(int from, int to);

    /**
     * position is where the swiped item was.
     */
    void onItemDismiss(int position);
}
