/*
 * Shows a video preview, lets the user pick one of five speed factors, and saves a re-timed copy
 * through SaveVideoFragment. setupViews builds one radio button per label and connects the video
 * view to its controller, which calls back into onVideoPlay, onVideoPause and onSeekFinished.
 * During a save, buildCommand reads the checked button and stores its factor in speed.
 * getOutputDuration then divides by that factor, so it only gives the right length after
 * buildCommand has run, as it has in the parent's onSubmit.
 */
package com.dallavan.videoeditorv2.fragment;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.utils.Logger;
import com.dallavan.videoeditorv2.video.MyVideoView_Old;
import com.dallavan.videoeditorv2.video.VideoControllerView;
import com.editor.video.vishimi.std.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Re-times a video: the picture with setpts and the sound with atempo, both by the chosen factor.
 */
public class SpeedFragment extends SaveVideoFragment implements VideoControllerView.VideoControllerListener {
    /**
     * Labels and factors pair up by index: the radio buttons are created in this order, so a
     * button's position in the group selects its factor.
     */
    private static final String[] SPEED_LABELS = { "0.5x", "0.75x", "1.25x", "1.5x", "2x" };
    private static final float[] SPEED_VALUES = { 0.5f, 0.75f, 1.25f, 1.5f, 2f };

    private VideoModel videoModel;
    private MyVideoView_Old videoView;
    private VideoControllerView controller;
    private RadioGroup speedGroup;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Set by buildCommand and read by getOutputDuration; it stays 0 until a save builds its
     * command.
     */
    private float speed;

    public static SpeedFragment newInstance(Bundle args) {
        SpeedFragment fragment = new SpeedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_speed;
    }

    @Override
    public void setupViews() {
        videoModel = getArguments().getParcelable("video_model");

        speedGroup = findView(R.id.rg_speed);
        // Buttons are appended in label order, so a child's index matches its factor in
        // SPEED_VALUES; the first, 0.5x, starts checked.
        for (String label : SPEED_LABELS) {
            RadioButton button = new RadioButton(getContext());
            button.setText(label);
            speedGroup.addView(button);
        }
        ((RadioButton) speedGroup.getChildAt(0)).setChecked(true);

        videoView = findView(R.id.video_view);
        videoView.setDependentView(findView(R.id.foreground_video));
        controller = findView(R.id.foreground_video);
        controller.setListener(this);
        controller.setVideoView(videoView);
        videoView.setVideoPath(videoModel.getPath());
        videoView.setOnPreparedListener(this::onVideoPrepared);
        videoView.setOnErrorListener(SpeedFragment::onPlayerError);
    }

    @Override
    protected int getTitleResId() {
        return R.string.speed;
    }

    @Override
    protected boolean onSaveMenuClick(MenuItem item) {
        // Playback stops before the name dialog opens.
        onVideoPause();
        // The default name is "SP_" plus the current time in the yyyyMMdd_HHmmss pattern.
        String defaultName = "SP_" + dateFormat.format(System.currentTimeMillis());
        showSaveDialog(defaultName);
        return true;
    }

    /**
     * Start and pause at once so the view shows the first frame without playing.
     */
    private void onVideoPrepared(MediaPlayer mp) {
        videoView.setHandleListener(false);
        videoView.start();
        videoView.pause();
        videoView.setHandleListener(true);
    }

    private static boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        // Returning true tells the MediaPlayer error callback that the error is handled.
        return true;
    }

    @Override
    public void onVideoPlay() {
        videoView.start();
        controller.showPlayState();
    }

    @Override
    public void onVideoPause() {
        // Returns early when setupViews has not yet assigned the views.
        if (videoView == null || controller == null) {
            return;
        }
        videoView.pause();
        controller.showPauseState();
    }

    @Override
    public void onSeekFinished() {
    }

    @Override
    public void onPause() {
        super.onPause();
        onVideoPause();
    }

    @Override
    protected String[] buildCommand(String output) {
        // The checked button's position in the group indexes SPEED_VALUES; the factor is kept in
        // the field so getOutputDuration uses the same value later.
        speed = SPEED_VALUES[speedGroup.indexOfChild(speedGroup.findViewById(speedGroup.getCheckedRadioButtonId()))];
        // For example, setpts=PTS/2 halves every frame timestamp so the picture runs twice as
        // fast, and atempo=2 speeds the sound by the same factor; at 0.5 the timestamps double and
        // the sound slows to half speed.
        return new String[] {
                "-i",
                videoModel.getPath(),
                "-filter_complex",
                "[0:v]setpts=PTS/" + speed + "[v];[0:a]atempo=" + speed + "[a]",
                "-map",
                "[v]",
                "-map",
                "[a]",
                output
        };
    }

    /**
     * The new video lasts the source's length divided by the speed, in ms.
     */
    @Override
    protected long getOutputDuration() {
        // A 60000 ms source at 1.5x gives 40000 ms; the String duration must hold a whole number,
        // or parseLong throws.
        return (long) (Long.parseLong(videoModel.getDuration()) / speed);
    }

    /**
     * The progress bar counts in whole seconds, at least one.
     */
    @Override
    protected int getProgress(String message, long duration) {
        Logger.log("xxx", message);
        // Working in whole seconds, a result under 1000 ms would give 0 and a division by zero, so
        // the floor is 1. A 90000 ms output is 90 s, and 45 s written gives 45 × 100 / 90 = 50.
        long durationSeconds = Math.max(1, duration / 1000);
        float seconds = FileUtils.parseProgress(message, durationSeconds);
        return (int) (seconds * 100 / durationSeconds);
    }

    @Override
    protected String getOutputResolution(String ffmpegOutput) {
        // The resolution text from FileUtils is stored with every ", " removed.
        return FileUtils.getResolution(ffmpegOutput).replace(", ", "");
    }
}
