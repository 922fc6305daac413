/*
 * Runs the whole save of an edited video for its subclasses. showSaveDialog opens a name dialog
 * whose answers come back through the RenameListener methods. onSubmit turns a valid name into
 * outputPath, asks the subclass for the command, opens the progress dialog and starts ffmpeg. The
 * ffmpeg callbacks move the progress bar; on success they record the file and open the studio,
 * while failure and Cancel both delete outputPath. outputPath, ffmpeg and progressDialog are
 * fields because the Cancel button and the callbacks read them after onSubmit returns.
 */
package com.dallavan.videoeditorv2.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.dallavan.videoeditorv2.config.AppConstants;
import com.dallavan.videoeditorv2.database.AudioDatabase;
import com.dallavan.videoeditorv2.dialog.RenameFileDialog;
import com.dallavan.videoeditorv2.listener.RenameListener;
import com.dallavan.videoeditorv2.utils.AppPreferences;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.utils.Logger;
import com.dallavan.videoeditorv2.utils.MediaScanner;
import com.dallavan.videoeditorv2.utils.toast.ToastUtils;
import com.editor.video.vishimi.std.R;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;

/**
 * A screen that saves one new video, with a back arrow and Save in the toolbar: showSaveDialog asks
 * for a name, then the subclass's command writes <name>.mp4 into the save folder with ffmpeg under
 * a progress dialog; on success the video is scanned, recorded (type 0) and the studio opens on its
 * video list.
 */
public abstract class SaveVideoFragment extends BaseFragment implements RenameListener {
    /**
     * Set in onSubmit; the Cancel button uses it to stop a running command.
     */
    private FFmpeg ffmpeg;
    private RenameFileDialog saveDialog;
    private ProgressDialog progressDialog;
    /**
     * Absolute path of the video being written, set by onSubmit before buildCommand and ffmpeg
     * run; the success, failure and cancel paths all read it.
     */
    private String outputPath;

    /**
     * The toolbar's title.
     */
    protected abstract int getTitleResId();

    /**
     * Save in the toolbar was tapped.
     */
    protected abstract boolean onSaveMenuClick(MenuItem item);

    /**
     * The ffmpeg command that writes the new video to output.
     */
    protected abstract String[] buildCommand(String output);

    /**
     * The new video's length in ms, for the progress bar and the record.
     */
    protected abstract long getOutputDuration();

    /**
     * The resolution recorded for the new video; ffmpegOutput is ffmpeg's output on success.
     */
    protected abstract String getOutputResolution(String ffmpegOutput);

    /**
     * Seconds written so far against the total length in seconds, as 0-100.
     */
    protected int getProgress(String message, long duration) {
        // How many seconds are done comes from ffmpeg's progress line via FileUtils.parseProgress.
        float seconds = FileUtils.parseProgress(message, duration);
        // With duration in ms, seconds × 100000 / duration equals seconds × 1000 / duration × 100;
        // for example, 30 s written of a 60000 ms video gives 30 × 100000 / 60000 = 50.
        return (int) (seconds * 100000 / duration);
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getToolbar().setTitle(getString(getTitleResId()));
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(this::onNavigationClick);
        getToolbar().inflateMenu(R.menu.menu_save);
        getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(this::onSaveMenuClick);
    }

    private void onNavigationClick(View v) {
        getFragmentManager().popBackStack();
    }

    protected void showSaveDialog(String defaultName) {
        saveDialog = new RenameFileDialog(getContext(), this, defaultName, getString(R.string.save));
        saveDialog.setupViews();
    }

    @Override
    public void onSubmit(String name, String path) {
        // The folder comes from the "local_save_file" preference, falling back to
        // AppConstants.SAVE_FOLDER_PATH; mkdirs creates any missing folders and leaves existing
        // ones alone.
        String folder = AppPreferences.getInstance().get("local_save_file", String.class, AppConstants.SAVE_FOLDER_PATH);
        new File(folder).mkdirs();
        outputPath = new File(folder, name + ".mp4").getAbsolutePath();
        // An existing file of that name is never overwritten: a toast reports it and nothing runs,
        // so the user can pick another name.
        if (new File(outputPath).exists()) {
            ToastUtils.makeText(getContext(), getString(R.string.name_file_exist), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
            return;
        }
        // buildCommand must come before runFfmpeg, because runFfmpeg calls getOutputDuration and a
        // subclass may set what that needs while it builds the command, as SpeedFragment does with
        // its speed.
        String[] cmd = buildCommand(outputPath);
        ffmpeg = FFmpeg.getInstance(getContext());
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
        // Only the Cancel button closes it; it also stops ffmpeg and deletes the partial file.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(R.string.progress_dialog_saving));
        progressDialog.setProgress(0);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                this::onSaveCancelled);
        progressDialog.show();
    }

    private void onSaveCancelled(DialogInterface dialog, int which) {
        // Processes are only killed when a command is running, but the partial output is deleted
        // either way; deleting a file that does not exist just returns false.
        if (ffmpeg.isFFmpegCommandRunning()) {
            ffmpeg.killRunningProcesses();
        }
        new File(outputPath).delete();
        progressDialog.dismiss();
    }

    private void runFfmpeg(String[] cmd, final String fileName) {
        // Read once before ffmpeg starts, so every progress update and the database record use the
        // same length.
        final long duration = getOutputDuration();
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onProgress(String message) {
                    // Each progress line from ffmpeg becomes a 0-100 value through getProgress,
                    // which a subclass may override.
                    progressDialog.setProgress(getProgress(message, duration));
                }

                @Override
                public void onSuccess(String message) {
                    // The new file goes to the media scanner and then into the app's database with
                    // its length in ms, its byte size as a String, type 0 and the resolution taken
                    // from ffmpeg's output.
                    MediaScanner.scanVideo(getContext(), outputPath, fileName);
                    AudioDatabase.getInstance(getContext()).insert(fileName, outputPath, duration,
                            String.valueOf(new File(outputPath).length()), 0, getOutputResolution(message), "");
                    ToastUtils.makeText(getContext(), getString(R.string.save_video_success), ToastUtils.LENGTH_SHORT_FLAG, 1).show();
                    progressDialog.setProgress(100);
                    progressDialog.dismiss();
                    Bundle bundle = new Bundle();
                    // open_fragment 0 makes StudioFragment show its video list, where the new
                    // video appears.
                    bundle.putInt("open_fragment", 0);
                    StudioFragment studioFragment = new StudioFragment();
                    studioFragment.setArguments(bundle);
                    replaceFragment(studioFragment);
                }

                @Override
                public void onFailure(String message) {
                    Logger.log("xxx", "FAILED with output: " + message);
                    // The incomplete file is deleted so a second try with the same name is not
                    // rejected as already existing.
                    new File(outputPath).delete();
                    ToastUtils.makeText(getContext(), getString(R.string.can_not_convert), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
                    progressDialog.dismiss();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Thrown when the library is already running a command; here it is only printed.
            e.printStackTrace();
        }
    }
}
