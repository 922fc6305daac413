// Stand-in for the NiceVideoPlayer library's player view (com.xiao.nicevideoplayer.NiceVideoPlayer, not served): only what
// TrimVideoFragment names, the type of its unused field and the nested listener interface it implements.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NiceVideoPlayer extends FrameLayout {

    /** Player events: playback stopped, the video surface touched. */
    public interface a_2 {
        void onPlaybackStopped();

        void onVideoTouched();
    }

    public NiceVideoPlayer(Context context) {
        super(context);
    }

    public NiceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
