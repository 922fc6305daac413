/*
 * Plays one file at a time on a SurfaceView through a MediaPlayer that the view owns. setVideoPath
 * discards any earlier player and prepares a new one asynchronously. Until the prepared callback
 * sets prepared, start and seekTo do nothing and the getters return 0 or -1. The surface and the
 * player can arrive in either order, so both setVideoPath and surfaceCreated attach the display.
 * While playing, a Handler loop posts the position every 100 ms; the loop ends itself when
 * playback stops and is cancelled on pause, completion, release and detach.
 */
package com.dallavan.videoeditorv2.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Video surface over a MediaPlayer, used like a VideoView. While playing it reports the position to
 * its MediaListener; setHandleListener(false) silences the listener. The dependent view (the
 * controller drawn over the video) is kept the size of the picture.
 */
public class MyVideoView_Old extends SurfaceView implements SurfaceHolder.Callback {

    public interface MediaListener {
        void onMediaPlay();

        void onMediaPause();

        void onMediaProgress(long position);
    }

    private MediaPlayer player;
    private boolean prepared = false;
    private SurfaceHolder surfaceHolder;
    private MediaListener mediaListener;
    private boolean handleListener = true;
    private View dependentView;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private int videoWidth;
    private int videoHeight;
    /**
     * The Handler is bound to the constructing thread, normally the UI thread, so the progress
     * loop and the listener calls run there.
     */
    private final Handler handler = new Handler();

    private final Runnable progressReporter = new Runnable() {
        @Override
        public void run() {
            // The loop stops by not reposting once playback has ended or the player has been
            // released.
            if (!isPlaying()) {
                return;
            }
            if (handleListener && mediaListener != null) {
                mediaListener.onMediaProgress(getCurrentPosition());
            }
            handler.postDelayed(this, 100);
        }
    };

    public MyVideoView_Old(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public MyVideoView_Old(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setVideoPath(String path) {
        // Stops the progress loop and frees the previous player before the new one is made.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
        });
        // With no error listener this returns false, which MediaPlayer treats as unhandled and
        // follows with the completion callback.
        player.setOnErrorListener((mp, what, extra) -> onErrorListener != null && onErrorListener.onError(mp, what, extra));
        player.setOnCompletionListener(mp -> {
            handler.removeCallbacks(progressReporter);
            if (handleListener && mediaListener != null) {
                mediaListener.onMediaPause();
            }
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        });
        try {
            player.setDataSource(path);
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            if (onErrorListener != null) {
                onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.onErrorListener = listener;
    }

    /** false: start/pause/progress are not reported to the MediaListener. */
    public void setHandleListener(boolean handleListener) {
        this.handleListener = handleListener;
    }

    public void setDependentView(View dependentView) {
        this.dependentView = dependentView;
    }

    public void start() {
        if (!prepared) {
            return;
        }
        player.start();
        if (handleListener && mediaListener != null) {
            mediaListener.onMediaPlay();
        }
        // Removing the callback first keeps a second start from running two loops at once.
        handler.removeCallbacks(progressReporter);
        handler.post(progressReporter);
    }

    public void pause() {
        // If the player is not prepared or is already paused, nothing happens and no pause is
        // reported.
        if (!isPlaying()) {
            return;
        }
        player.pause();
        handler.removeCallbacks(progressReporter);
        if (handleListener && mediaListener != null) {
            mediaListener.onMediaPause();
        }
    }

    public void seekTo(int msec) {
        if (prepared) {
            player.seekTo(msec);
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // Returns -1 before preparation.
        return prepared ? player.getDuration() : -1;
    }

    private void release() {
        handler.removeCallbacks(progressReporter);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    // Fits the picture's aspect ratio into the space given, as VideoView does
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before the video size is known, videoWidth is 0, so the spec's size is taken as is, or 0
        // when the spec is UNSPECIFIED.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares aspect ratios without division. A 1920x1080 video in a 1000x1000 space
            // gives 1920000 > 1080000, so height becomes 1000*1080/1920 = 562 and width stays
            // 1000.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (dependentView == null) {
            return;
        }
        // Posted so the layout change runs after this layout pass rather than inside it; the
        // dependent view must already have LayoutParams.
        post(() -> {
            ViewGroup.LayoutParams params = dependentView.getLayoutParams();
            params.width = w;
            params.height = h;
            dependentView.setLayoutParams(params);
        });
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
        // Detaches the player from the surface being destroyed; a later surfaceCreated reattaches
        // it.
        surfaceHolder = null;
        if (player != null) {
            player.setDisplay(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detach the player is gone, and setVideoPath is needed to play again.
        release();
    }
}
