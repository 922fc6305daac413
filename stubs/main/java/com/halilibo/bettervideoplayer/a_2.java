// Stand-in for the BetterVideoPlayer library's callback interface (com.halilibo.bettervideoplayer.a_2, obfuscated name kept),
// with the ten methods VideoPlayFragment and TrimVideoFragment implement; BetterVideoPlayer calls them.
package com.halilibo.bettervideoplayer;

public interface a_2 {
    /** Playback was stopped. */
    void a(BetterVideoPlayer player);

    /** Playback started. */
    void b(BetterVideoPlayer player);

    /** Playback paused. */
    void c(BetterVideoPlayer player);

    /** The source is being prepared. */
    void d(BetterVideoPlayer player);

    /** The source is prepared. */
    void e(BetterVideoPlayer player);

    /** Playback reached the end. */
    void f(BetterVideoPlayer player);

    /** Buffering progress in percent. */
    void a(int percent);

    /** The user moved playback to this position (ms). */
    void a(int position, BetterVideoPlayer player);

    /** The controls were shown (true) or hidden (false). */
    void a(BetterVideoPlayer player, boolean isShowing);

    /** The player failed. */
    void a(BetterVideoPlayer player, Exception e);
}
