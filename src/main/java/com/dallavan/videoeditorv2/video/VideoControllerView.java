/*
 * Overlays a centred play/pause button and a bottom seek bar on a MyVideoView_Old. The button only
 * asks the listener to play or pause. The icon changes only when showPlayState or showPauseState
 * is called, so the caller drives those. showPlayState starts a 200 ms loop that copies the
 * duration and position into the seek bar until the video stops. setVideoView and setListener must
 * run before any tap, drag or showPlayState, because the handlers use both without null checks.
 */
package com.dallavan.videoeditorv2.video;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.editor.video.vishimi.std.R;

/**
 * Controls drawn over a MyVideoView_Old: a play/pause button that asks the listener to play or
 * pause, and a seek bar that follows playback and moves the video when dragged.
 * showPlayState/showPauseState switch the button's icon.
 */
public class VideoControllerView extends FrameLayout {

    public interface VideoControllerListener {
        void onVideoPlay();

        void onVideoPause();

        void onSeekFinished();
    }

    private ImageView playButton;
    private SeekBar seekBar;
    private MyVideoView_Old videoView;
    private VideoControllerListener listener;
    private final Handler handler = new Handler();

    // Follows playback; when the video stops by itself (end reached) the pause look comes back
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // This also covers playback ending by itself: the icon returns to play and the loop
            // ends.
            if (!videoView.isPlaying()) {
                showPauseState();
                return;
            }
            // The max is reset on each tick, so progress and max stay in milliseconds of the same
            // video.
            seekBar.setMax(videoView.getDuration());
            seekBar.setProgress(videoView.getCurrentPosition());
            handler.postDelayed(this, 200);
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        init(context);
    }

    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        playButton = new ImageView(context);
        playButton.setImageResource(R.drawable.ic_play);
        playButton.setOnClickListener(v -> onPlayButtonClick());
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags seek, so setProgress calls from the loop never seek the
                    // video back.
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Sets the scale before the drag in case the loop has not run yet, such as when
                // the video is paused before its first play.
                bar.setMax(videoView.getDuration());
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                listener.onSeekFinished();
            }
        });
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private void onPlayButtonClick() {
        // The choice follows the player's state, not the icon.
        if (videoView.isPlaying()) {
            listener.onVideoPause();
        } else {
            listener.onVideoPlay();
        }
    }

    public void setListener(VideoControllerListener listener) {
        this.listener = listener;
    }

    public void setVideoView(MyVideoView_Old videoView) {
        this.videoView = videoView;
    }

    public void showPlayState() {
        playButton.setImageResource(R.drawable.ic_pause);
        // Removing the callback first keeps repeated calls down to one loop.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    public void showPauseState() {
        playButton.setImageResource(R.drawable.ic_play);
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop so it no longer touches the video view after detach.
        handler.removeCallbacks(progressUpdater);
    }
}
