package com.dallavan.videoeditorv2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Range seek bar type; VideoToMp3Fragment only keeps a field of it (its range comes from
 * VideoTimelineView).
 */
public class RangeSeekBar extends View {

    /**
     * It has no drawing or touch handling of its own; both constructors only pass through to View.
     */
    public RangeSeekBar(Context context) {
        super(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
