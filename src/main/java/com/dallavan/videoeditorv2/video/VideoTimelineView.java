/*
 * Draws a bar with a highlighted span between two draggable handles, and lets the user drag either
 * handle to change the span. Handle positions are stored as fractions from 0 to 1. setVideoPath
 * reads the video's length once through MediaMetadataRetriever. Each drag step turns the moved
 * handle's fraction into milliseconds for the listener. toX and toProgress share one mapping
 * between fraction and pixel, so drawing and touch handling agree on where a handle sits.
 */
package com.dallavan.videoeditorv2.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar for the whole video with a left and a right handle marking the selected part. The handles
 * are fractions (0..1) of the video length, which setVideoPath reads. Dragging a handle reports its
 * new position in ms to the OnProgressChangeListener.
 */
public class VideoTimelineView extends View {

    /**
     * This class has one call site for this method, in ACTION_MOVE, and it always passes fromUser
     * as true; positionMs belongs to the handle being dragged.
     */
    public interface OnProgressChangeListener {
        void onProgressChanged(boolean fromUser, long positionMs);
    }

    /**
     * Values for the dragging field. ACTION_DOWN picks which handle the current gesture moves, and
     * ACTION_UP or ACTION_CANCEL clears it.
     */
    private static final int NONE = 0;
    private static final int LEFT = 1;
    private static final int RIGHT = 2;

    /**
     * ACTION_MOVE clamps each handle against the other, so leftProgress never passes rightProgress
     * while both stay within 0..1. reset restores the full range.
     */
    private float leftProgress = 0f;
    private float rightProgress = 1f;
    /**
     * Length in ms. While it is 0, every position sent to the listener is 0.
     */
    private long videoLength = 0;
    private int dragging = NONE;
    private OnProgressChangeListener listener;
    /**
     * Handle width in pixels, from 12 dp; for example 36 px at density 3. Half of it is also the
     * inset at each end of the bar.
     */
    private final float handleWidth;
    private final Paint barPaint = new Paint();
    private final Paint selectionPaint = new Paint();
    private final Paint handlePaint = new Paint();

    public VideoTimelineView(Context context) {
        this(context, null);
    }

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleWidth = 12 * getResources().getDisplayMetrics().density;
        barPaint.setColor(0xFF424242);
        selectionPaint.setColor(0xFF9E9E9E);
        handlePaint.setColor(0xFFFF4081);
    }

    /** Puts the handles at the start and the end of the video. */
    public void reset() {
        leftProgress = 0f;
        rightProgress = 1f;
        // Only redraws; the listener is not told that the handles moved.
        invalidate();
    }

    /**
     * Any failure leaves the length at 0, for example an unreadable path or a missing duration,
     * where Long.parseLong(null) throws NumberFormatException. The handles keep their fractions
     * either way.
     */
    public void setVideoPath(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            videoLength = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
        } catch (Exception e) {
            videoLength = 0;
        }
        invalidate();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public float getRightProgress() {
        return rightProgress;
    }

    /** The video's length in ms, 0 when it could not be read. */
    public long getVideoLength() {
        return videoLength;
    }

    /**
     * Gives a handle's centre x, inset by half a handle so handles at 0 and 1 stay inside the
     * view. With width 336 and handle 36: toX(0)=18, toX(0.5)=168, toX(1)=318.
     */
    private float toX(float progress) {
        return handleWidth / 2 + progress * (getWidth() - handleWidth);
    }

    /**
     * Inverse of toX, clamped to 0..1. With the numbers above, x=5 gives 0, x=168 gives 0.5 and
     * x=400 gives 1.
     */
    private float toProgress(float x) {
        return Math.max(0f, Math.min(1f, (x - handleWidth / 2) / (getWidth() - handleWidth)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = toX(leftProgress);
        float right = toX(rightProgress);
        // Draw order is bar, then selection, then handles, so the handles are painted over the
        // span.
        canvas.drawRect(handleWidth / 2, 0, getWidth() - handleWidth / 2, getHeight(), barPaint);
        canvas.drawRect(left, 0, right, getHeight(), selectionPaint);
        canvas.drawRect(left - handleWidth / 2, 0, left + handleWidth / 2, getHeight(), handlePaint);
        canvas.drawRect(right - handleWidth / 2, 0, right + handleWidth / 2, getHeight(), handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Takes the gesture only if the nearer handle centre is within two handle widths
                // (72 px at 36 px handles). Returning false on ACTION_DOWN means this view gets no
                // further events of that gesture.
                float toLeft = Math.abs(x - toX(leftProgress));
                float toRight = Math.abs(x - toX(rightProgress));
                if (Math.min(toLeft, toRight) > handleWidth * 2) {
                    return false;
                }
                // handles on one spot: the touch side picks the one to move
                dragging = toLeft < toRight || (toLeft == toRight && x < toX(leftProgress)) ? LEFT : RIGHT;
                // Stops a scrolling parent from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == NONE) {
                    return false;
                }
                // A handle dragged past the other stops on it. For example, with rightProgress 0.4
                // and the finger at 0.6, leftProgress becomes 0.4.
                float progress = toProgress(x);
                if (dragging == LEFT) {
                    leftProgress = Math.min(progress, rightProgress);
                    progress = leftProgress;
                } else {
                    rightProgress = Math.max(progress, leftProgress);
                    progress = rightProgress;
                }
                invalidate();
                if (listener != null) {
                    // For example, progress 0.25 on an 8000 ms video reports 2000 ms.
                    listener.onProgressChanged(true, (long) (progress * videoLength));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the field makes a later ACTION_MOVE without a new ACTION_DOWN return
                // false.
                dragging = NONE;
                return true;
        }
        // Other actions, such as a second pointer, are not consumed.
        return false;
    }
}
