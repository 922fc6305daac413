// Stand-in for the BetterVideoPlayer library's player view (com.halilibo.bettervideoplayer.BetterVideoPlayer, not served):
// a player view over android.media.MediaPlayer and a SurfaceView with a tap-to-toggle control bar (play/pause, seek bar)
// and an optional thin progress bar, under the member names VideoPlayFragment and TrimVideoFragment call.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.io.IOException;

public class BetterVideoPlayer extends FrameLayout implements SurfaceHolder.Callback {

    /** Told the position and duration (ms) while the video plays. */
    public interface ProgressCallback {
        void onProgress(int position, int duration);
    }

    private MediaPlayer player;
    private SurfaceHolder surfaceHolder;
    private Uri source;
    private boolean prepared = false;
    private boolean autoPlay = false;
    private boolean hideControlsOnPlay = false;
    private boolean bottomProgressBarVisible = true;
    private Window window;
    private a_2 callback;
    private ProgressCallback progressCallback;
    private final Handler handler = new Handler();

    private SurfaceView surfaceView;
    private LinearLayout controls;
    private ImageView playPauseButton;
    private SeekBar seekBar;
    private ProgressBar bottomProgressBar;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (!m()) {
                return;
            }
            int position = player.getCurrentPosition();
            int duration = player.getDuration();
            seekBar.setProgress(position);
            bottomProgressBar.setProgress(position);
            if (progressCallback != null) {
                progressCallback.onProgress(position, duration);
            }
            handler.postDelayed(this, 200);
        }
    };

    public BetterVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(0xFF000000);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        bottomProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bottomProgressBar.setVisibility(GONE);
        addView(bottomProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setBackgroundColor(0x80000000);
        playPauseButton = new ImageView(context);
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        playPauseButton.setOnClickListener(v -> {
            if (m()) {
                o();
            } else {
                n();
            }
        });
        controls.addView(playPauseButton);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (!prepared) {
                    return;
                }
                player.seekTo(bar.getProgress());
                bottomProgressBar.setProgress(bar.getProgress());
                if (callback != null) {
                    callback.a(bar.getProgress(), BetterVideoPlayer.this);
                }
            }
        });
        controls.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setOnClickListener(v -> showControls(controls.getVisibility() != VISIBLE));
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setHideControlsOnPlay(boolean hide) {
        this.hideControlsOnPlay = hide;
    }

    public void setBottomProgressBarVisibility(boolean visible) {
        this.bottomProgressBarVisible = visible;
        bottomProgressBar.setVisibility(visible && controls.getVisibility() != VISIBLE ? VISIBLE : GONE);
    }

    /** The window whose screen is kept on while the video plays. */
    public void a(Window window) {
        this.window = window;
    }

    public void setCallback(a_2 callback) {
        this.callback = callback;
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void setSource(Uri source) {
        this.source = source;
        e();
    }

    /** Opens the source and prepares it (again after q()). */
    public void e() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this::onPrepared);
            player.setOnCompletionListener(this::onCompletion);
            player.setOnErrorListener(this::onError);
            player.setOnBufferingUpdateListener((mp, percent) -> {
                if (callback != null) {
                    callback.a(percent);
                }
            });
            player.setOnVideoSizeChangedListener((mp, width, height) -> fitSurface(width, height));
        }
        try {
            player.setDataSource(getContext(), source);
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            if (callback != null) {
                callback.d(this);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            if (callback != null) {
                callback.a(this, e);
            }
        }
    }

    private void onPrepared(MediaPlayer mp) {
        prepared = true;
        seekBar.setMax(mp.getDuration());
        bottomProgressBar.setMax(mp.getDuration());
        seekBar.setProgress(0);
        bottomProgressBar.setProgress(0);
        if (callback != null) {
            callback.e(this);
        }
        if (autoPlay) {
            n();
        }
    }

    private void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressUpdater);
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        keepScreenOn(false);
        showControls(true);
        if (callback != null) {
            callback.f(this);
        }
    }

    private boolean onError(MediaPlayer mp, int what, int extra) {
        if (callback != null) {
            callback.a(this, new Exception("MediaPlayer error " + what + ", " + extra));
        }
        return true;
    }

    /** Starts (or resumes) playback. */
    public void n() {
        if (!prepared) {
            return;
        }
        player.start();
        playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        keepScreenOn(true);
        if (hideControlsOnPlay) {
            showControls(false);
        }
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
        if (callback != null) {
            callback.b(this);
        }
    }

    /** Pauses playback. */
    public void o() {
        if (!m()) {
            return;
        }
        player.pause();
        handler.removeCallbacks(progressUpdater);
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        keepScreenOn(false);
        showControls(true);
        if (callback != null) {
            callback.c(this);
        }
    }

    /** Whether the video is playing. */
    public boolean m() {
        return player != null && prepared && player.isPlaying();
    }

    /** Whether the source is prepared. */
    public boolean l() {
        return prepared;
    }

    /** Stops playback; e() prepares it again after q(). */
    public void p() {
        if (player == null || !prepared) {
            return;
        }
        player.stop();
        prepared = false;
        handler.removeCallbacks(progressUpdater);
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        keepScreenOn(false);
        if (callback != null) {
            callback.a(this);
        }
    }

    /** Resets the player to its idle state. */
    public void q() {
        if (player == null) {
            return;
        }
        player.reset();
        prepared = false;
    }

    /** Releases the player. */
    public void r() {
        handler.removeCallbacks(progressUpdater);
        if (player == null) {
            return;
        }
        player.release();
        player = null;
        prepared = false;
    }

    /** Sets the volume of the left and right channel (0..1). */
    public void a(float left, float right) {
        if (player != null) {
            player.setVolume(left, right);
        }
    }

    private void showControls(boolean show) {
        controls.setVisibility(show ? VISIBLE : GONE);
        bottomProgressBar.setVisibility(!show && bottomProgressBarVisible ? VISIBLE : GONE);
        if (callback != null) {
            callback.a(this, show);
        }
    }

    private void keepScreenOn(boolean on) {
        if (window == null) {
            return;
        }
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // Sizes the surface to the video's aspect ratio inside this view
    private void fitSurface(int videoWidth, int videoHeight) {
        if (videoWidth == 0 || videoHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int width = getWidth();
        int height = width * videoHeight / videoWidth;
        if (height > getHeight()) {
            height = getHeight();
            width = height * videoWidth / videoHeight;
        }
        surfaceView.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (player != null) {
            player.setDisplay(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        r();
    }
}
