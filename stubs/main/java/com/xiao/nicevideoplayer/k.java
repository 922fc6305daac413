// Stand-in for the NiceVideoPlayer library's timeline class (com.xiao.nicevideoplayer.k, obfuscated name kept): only the
// nested listener interface TrimVideoFragment implements.
package com.xiao.nicevideoplayer;

public class k {

    /** Timeline events: touched, time changed, time stopped, released. */
    public interface a_2 {
        void onTimelineTouched();

        void onTimeChanged(long currentTimeMs);

        void onTimeStopped(long currentTimeMs);

        void onTimelineReleased();
    }
}
