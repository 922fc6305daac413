package com.dallavan.videoeditorv2.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dallavan.videoeditorv2.config.AppConstants;
import com.dallavan.videoeditorv2.database.AudioDatabase;
import com.dallavan.videoeditorv2.dialog.RenameFileDialog;
import com.dallavan.videoeditorv2.listener.RenameListener;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.utils.AppPreferences;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.utils.Logger;
import com.dallavan.videoeditorv2.utils.MediaScanner;
import com.dallavan.videoeditorv2.utils.toast.ToastUtils;
import com.dallavan.videoeditorv2.video.MyVideoView_Old;
import com.dallavan.videoeditorv2.video.VideoControllerView;
import com.editor.video.vishimi.std.R;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Re-times a video: the picture with setpts and the sound with atempo, both by the chosen factor.
 */
public class SpeedFragment extends BaseFragment
        implements RenameListener, VideoControllerView.VideoControllerListener {
    private static final String[] SPEED_LABELS = { "0.5x", "0.75x", "1.25x", "1.5x", "2x" };
    private static final float[] SPEED_VALUES = { 0.5f, 0.75f, 1.25f, 1.5f, 2f };

    private FFmpeg ffmpeg;
    private VideoModel videoModel;
    private MyVideoView_Old videoView;
    private VideoControllerView controller;
    private RadioGroup speedGroup;
    private RenameFileDialog saveDialog;
    private ProgressDialog progressDialog;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    private String outputPath;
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
        ffmpeg = FFmpeg.getInstance(getContext());
        videoModel = (VideoModel) getArguments().getParcelable("video_model");

        speedGroup = findView(R.id.rg_speed);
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
        controller.setViewVideoView(videoView);
        videoView.setVideoPath(videoModel.getPath());
        videoView.setOnPreparedListener(this::onVideoPrepared);
        videoView.setOnErrorListener(SpeedFragment::onPlayerError);
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getToolbar().getMenu().clear();
        getToolbar().setTitle(getString(R.string.speed));
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(this::onNavigationClick);
        getToolbar().inflateMenu(R.menu.menu_save);
        getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(this::onSaveMenuClick);
    }

    private void onNavigationClick(View v) {
        getFragmentManager().popBackStack();
    }

    private boolean onSaveMenuClick(MenuItem item) {
        onVideoPause();
        String defaultName = "SP_" + dateFormat.format(System.currentTimeMillis());
        saveDialog = new RenameFileDialog(getContext(), this, defaultName, getString(R.string.save));
        saveDialog.setupViews();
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

    private static boolean onPlayerError(MediaPlayer mediaPlayer, int i, int i2) {
        return true;
    }

    @Override
    public void onVideoPlay() {
        videoView.start();
        controller.showPlayState();
    }

    @Override
    public void onVideoPause() {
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
    public void onSubmit(String name, String path) {
        String folder = AppPreferences.getInstance().get("local_save_file", String.class, AppConstants.SAVE_FOLDER_PATH);
        new File(folder).mkdirs();
        outputPath = new File(folder, name + ".mp4").getAbsolutePath();
        if (new File(outputPath).exists()) {
            ToastUtils.makeText(getContext(), getString(R.string.name_file_exist), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
            return;
        }
        speed = SPEED_VALUES[speedGroup.indexOfChild(speedGroup.findViewById(speedGroup.getCheckedRadioButtonId()))];
        String[] cmd = new String[] {
                "-i",
                videoModel.getPath(),
                "-filter_complex",
                "[0:v]setpts=PTS/" + speed + "[v];[0:a]atempo=" + speed + "[a]",
                "-map",
                "[v]",
                "-map",
                "[a]",
                outputPath
        };
        showSaveProgress();
        runFfmpeg(cmd, name);
    }

    @Override
    public void onCancel() {
        saveDialog.dismissDialog();
    }

    @Override
    public void onEmptyName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
    }

    @Override
    public void onInvalidName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_contain_character),
                ToastUtils.LENGTH_SHORT_FLAG, 3).show();
    }

    private void showSaveProgress() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(R.string.progress_dialog_saving));
        progressDialog.setProgress(0);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                this::onSaveCancelled);
        progressDialog.show();
    }

    private void onSaveCancelled(DialogInterface dialog, int which) {
        if (ffmpeg.isFFmpegCommandRunning()) {
            ffmpeg.killRunningProcesses();
        }
        new File(outputPath).delete();
        progressDialog.dismiss();
    }

    private void runFfmpeg(String[] cmd, final String fileName) {
        // The new video lasts the source's length divided by the speed, in ms and in seconds.
        final long duration = (long) (Long.parseLong(videoModel.getDuration()) / speed);
        final long durationSeconds = Math.max(1, duration / 1000);
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onProgress(String message) {
                    Logger.log("xxx", message);
                    float seconds = FileUtils.parseProgress(message, durationSeconds);
                    if (progressDialog != null) {
                        progressDialog.setProgress((int) (seconds * 100 / durationSeconds));
                    }
                }

                @Override
                public void onSuccess(String message) {
                    MediaScanner.scanVideo(getContext(), outputPath, fileName);
                    AudioDatabase.getInstance(getContext()).insert(fileName, outputPath, duration,
                            String.valueOf(new File(outputPath).length()), 0, FileUtils.getResolution(message).replace(", ", ""), "");
                    ToastUtils.makeText(getContext(), getString(R.string.save_video_success), ToastUtils.LENGTH_SHORT_FLAG, 1).show();
                    progressDialog.setProgress(100);
                    progressDialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putInt("open_fragment", 0);
                    StudioFragment studioFragment = new StudioFragment();
                    studioFragment.setArguments(bundle);
                    replaceFragment(studioFragment);
                }

                @Override
                public void onFailure(String message) {
                    Logger.log("xxx", "FAILED with output: " + message);
                    new File(outputPath).delete();
                    ToastUtils.makeText(getContext(), getString(R.string.can_not_convert), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
                    progressDialog.dismiss();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }
}
