/*
 * Lets the user mark a span of a video on a timeline, preview that span and convert it to a GIF
 * with FFmpeg. setupViews reads the arguments and binds the views, then prepares the player and
 * the timeline and registers a broadcast receiver that pauses playback. Each play restarts from
 * the left handle after any seek and polls every 500 ms until the right handle is passed. The
 * convert button accepts a span of 1 to 20 whole seconds and opens a rename dialog. Its submit
 * callback builds the output path, runs FFmpeg behind a progress dialog, records the file in the
 * database and opens the studio screen.
 */
package com.dallavan.videoeditorv2.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.videoeditorv2.database.AudioDatabase;
import com.dallavan.videoeditorv2.dialog.ExportOptionsDialog;
import com.dallavan.videoeditorv2.dialog.RenameFileDialog;
import com.dallavan.videoeditorv2.listener.RenameListener;
import com.dallavan.videoeditorv2.utils.AppPreferences;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.utils.Logger;
import com.dallavan.videoeditorv2.utils.MediaScanner;
import com.dallavan.videoeditorv2.utils.toast.ToastUtils;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.video.MyVideoView_Old;
import com.dallavan.videoeditorv2.video.VideoControllerView;
import com.dallavan.videoeditorv2.video.VideoTimelineView;
import com.editor.video.vishimi.std.R;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TrimGifFragment extends BaseFragment implements ExportOptionsDialog.ResolutionCallback, RenameListener, VideoControllerView.VideoControllerListener {

    private int quality = 1;
    private AudioDatabase recordManager;
    private ProgressDialog progressDialog;
    private MyVideoView_Old videoView;
    private VideoTimelineView timelineView;
    private String savePath = null;
    private String resolution;
    private String probedDuration;
    /**
     * Set by cancelSave and cleared at the start of each save; onSuccess checks it so that a
     * killed run neither records a file nor opens the studio.
     */
    private boolean saveCancelled = false;
    /**
     * Chooses the scan call, the database type and the studio tab on save: 0 treats the output as
     * a video, any other value as a GIF of type 2. It starts at 2 and nothing in this class
     * changes it.
     */
    private int saveMode=2;

    private VideoControllerView controllerView;
    private TextView trimButton;
    private FFmpeg ffmpeg;
    private VideoModel videoModel;
    private RenameFileDialog renameDialog;
    /**
     * Created on the first play and shared by the polling runnable and pausePlayback, which clears
     * all of its callbacks.
     */
    private Handler handler;

    /**
     * Used for the default GIF name: GIF_ followed by the date and time digits.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * The bundle must carry a VideoModel parcelable under video_model, or bindViews pops the
     * fragment.
     */
    public static TrimGifFragment newInstance(Bundle bundle) {
        TrimGifFragment f = new TrimGifFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_trim_video;
    }

    @Override
    public void setupViews() {
        // bindViews must run first, because the other steps use videoModel, videoView and
        // timelineView, which it sets.
        bindViews();
        setupVideoView();
        setupTimeline();
        registerPauseReceiver();
    }

    private void registerPauseReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_pause_video");

        // It is unregistered only in onDestroy, so pause broadcasts are handled for the fragment's
        // whole life and not just while it is visible.
        getContext().registerReceiver(pauseReceiver, intentFilter);
    }

    /**
     * True when the next play should restart from the left handle. A timeline seek or the poll
     * reaching the right handle sets it; onVideoPlay and onSeekFinished clear it.
     */
    private boolean seekPending = false;

    // Polls playback and stops it once the right trim handle is reached
    private void schedulePlaybackCheck() {
        if (handler == null) {
            handler = new Handler();
        }
        // Clearing first keeps a single poll loop alive when play is pressed several times.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.log(" posssss     "+videoView.getCurrentPosition()+"___"+ (timelineView.getRightProgress() * 100 * videoView.getDuration()) / 100);
                // The * 100 and / 100 cancel out, so the limit is rightProgress times duration.
                // For example, 0.5 of a duration of 8000 stops at position 4000.
                if (videoView.getCurrentPosition() >= timelineView.getRightProgress() * 100 * videoView.getDuration() / 100) {
                    Logger.log("paissssssssssssssss  ");
                    seekPending = true;
                    pausePlayback();
                    handler.removeCallbacksAndMessages(null);
                } else {
                    // The check runs every 500 ms, so the stop can land up to half a second past
                    // the handle.
                    handler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    private void bindViews() {

        recordManager = AudioDatabase.getInstance(getContext());

        videoModel = getArguments().getParcelable("video_model");
        resolution = getArguments().getString("video_resolution");
        // Without a model there is nothing to play, so the fragment leaves the back stack.
        if (videoModel == null) {
            getFragmentManager().popBackStack();
            return;
        }

        ffmpeg = FFmpeg.getInstance(getContext());
        trimButton = findView(R.id.tv_trim);
        trimButton.setOnClickListener(this::onTrimClick);
        timelineView = findView(R.id.video_timeline);
        videoView = findView(R.id.video_view);
        // The same foreground view is the video's dependent view and the controller bound just
        // below.
        videoView.setDependentView(findView(R.id.foreground_video));
        controllerView = findView(R.id.foreground_video);
        controllerView.setListener(this);
        controllerView.setVideoView(videoView);
        trimButton.setText(getString(R.string.convert_to_gif));
    }

    private void onTrimClick(View v) {
        startConversion();
    }

    private boolean startConversion() {
        // With only an input and no output, FFmpeg prints the stream info and exits with an error,
        // so the result reaches the probe branch of onFailure.
        String[] complexCommand = {"-i", videoModel.getPath()};
        // Probe run: output goes through the isProbe branches, so it never shows save toasts or
        // opens another screen.
        runFfmpeg(complexCommand, null, null, true);
        // The handle fractions times the timeline length, divided by 1000 and rounded, give whole
        // units. For example, 0.25 and 0.75 of 40000 give 10 and 30, a span of 20.
        int startVid = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000);
        int endVid = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000);
        int diffVid = endVid - startVid;
        // Spans under 1 or over 20 only show a toast. Both paths return true.
        if (diffVid >= 1 && diffVid <= 20) {
            // Pan mode stays in force while the rename dialog is up; a successful save switches
            // back to resize.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            String name = "GIF_" + dateFormat.format(System.currentTimeMillis());
            // The dialog reports back through onSubmit, onCancel, onEmptyName or onInvalidName.
            renameDialog = new RenameFileDialog(getContext(), this, name, getString(R.string.save));
            renameDialog.setupViews();
            pausePlayback();
            return true;
        }
        ToastUtils.makeText(getContext(), getString(R.string.not_convert_to_gif), ToastUtils.LENGTH_SHORT_FLAG, 0).show();
        return true;
    }

    public void pausePlayback() {
        // Called from lifecycle, broadcasts and polling, any of which can come before the views
        // are bound, so it does nothing in that case.
        if (videoView == null || controllerView == null) {
            return;
        }
        videoView.pause();
        controllerView.showPauseState();
        // The position poll has nothing to stop once paused; play schedules it again.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void setupTimeline() {
        timelineView.reset();
        timelineView.setVideoPath(videoModel.getPath());
        timelineView.setOnProgressChangeListener(this::onTimelineSeek);
    }

    /**
     * Every seek sets seekPending, so the next play starts at the left handle even if the user
     * dragged the right one.
     */
    private void onTimelineSeek(boolean fromUser, long positionMs) {
        seekPending = true;
        if (videoView.isPlaying()) {
            // pause before shift playback
            videoView.pause();
            controllerView.showPauseState();
        }
        // The long position is narrowed to int for seekTo.
        videoView.seekTo((int) positionMs);
    }

    private void setupVideoView() {
        videoView.setVideoPath(videoModel.getPath());
        videoView.setMediaListener(new MyVideoView_Old.MediaListener() {
            @Override
            public void onMediaPlay() {
            }

            @Override
            public void onMediaPause() {
            }

            @Override
            public void onMediaProgress(long progress) {

            }
        });
        videoView.setOnPreparedListener(this::onPrepared);
        videoView.setOnErrorListener(TrimGifFragment::onPlayerError);
    }

    /**
     * Returning true marks the error as handled, so the player does not go on to call a completion
     * listener.
     */
    private static boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        return true;
    }

    private void onPrepared(MediaPlayer mediaPlayer) {
        videoView.setHandleListener(false);
        // hack to display the first frame
        videoView.start();
        videoView.pause();
        videoView.setHandleListener(true);
    }

    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored, and only action_pause_video has an effect.
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                switch (intent.getAction()) {
                    case "action_pause_video":
                        pausePlayback();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // This pairs with registerPauseReceiver; the same receiver instance must be passed.
        getContext().unregisterReceiver(pauseReceiver);
        super.onDestroy();
    }

    @Override
    public void onSeekFinished() {
        // Clearing the flag here lets the next play resume from the sought spot instead of jumping
        // back to the left handle.
        seekPending = false;
    }

    @Override
    public void onVideoPlay() {
        if (videoView != null && controllerView != null) {
            if (seekPending) {
                Logger.log(" xxx              "+(int) (timelineView.getLeftProgress() * 100 * videoView.getDuration() / 100));
                seekPending = false;
                // Seeks to leftProgress times duration; for example, 0.25 of 8000 gives 2000.
                videoView.seekTo((int) (timelineView.getLeftProgress() * 100 * videoView.getDuration() / 100));
                videoView.start();
                controllerView.showPlayState();
            } else {
                Logger.log(" xxx endddd");
                videoView.start();
                controllerView.showPlayState();
            }
        }
        // Every play starts the poll that stops playback at the right handle.
        schedulePlaybackCheck();
    }

    @Override
    public void onVideoPause() {
        pausePlayback();
    }

    @Override
    public void onChooseResolution() {
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onSubmit(String name, String folder) {
        // The name from the rename dialog becomes the GIF's base name.
        saveGif(name);
    }

    private void saveGif(String name) {
        saveCancelled = false;
        // A path stored under local_save_file wins, and an empty one falls back to BsVideoEditor
        // on external storage. The stored path is used as a prefix, so it must end with a
        // separator for the file to land inside it.
        savePath = AppPreferences.getInstance().get("local_save_file", String.class, "");
        if (TextUtils.isEmpty(savePath)){
            if(saveMode==0){
                savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";

            }else {
                savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
            }
        }
        File file = new File(savePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // For example, a folder of /x/BsVideoEditor/ and the name clip give
        // /x/BsVideoEditor/clip.gif.
        savePath = savePath + name + ".gif";
        File out = new File(savePath);
        // An existing file is never overwritten here, even though the command below passes -y.
        if (out.exists()) {
            ToastUtils.makeText(getContext(), getString(R.string.name_file_exist), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
            return;
        }
        // The span is recomputed from the current handles in the same way as in startConversion,
        // since the handles may have moved while the dialog was open.
        int startVid = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000);
        int endVid = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000);
        int diffVid = endVid - startVid;
        if (diffVid < 1) {
            Toast.makeText(getContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        // -ss placed before -i seeks the input, and -t keeps diffVid seconds. scale=300:-1 sets
        // the width to 300 and keeps the aspect ratio, and -r 10 writes ten frames per second.
        String[] complexCommand = {"-ss", "" + startVid, "-t", "" + diffVid, "-y", "-i", videoModel.getPath(), "-vf", "scale=300:-1", "-r", "10", savePath};
        // The dialog is created before the run so that onProgress and the result callbacks find
        // it.
        showProgressDialog();
        runFfmpeg(complexCommand, savePath, name, false);
    }

    /**
     * Hands the command to the FFmpeg wrapper, which reports back later through the handler's
     * callbacks. isProbe picks between the probe branch and the save branch in each callback. If
     * another command is already running, the exception is only printed and the command is not
     * started.
     */
    private void runFfmpeg(String[] complexCommand, final String path, final String fileName, boolean isProbe) {
        try {
            ffmpeg.execute(complexCommand, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFailure(String s) {
                    Logger.log("Failed     "+s);
                    if (isProbe) {
                        // For probe runs this body keeps the duration text taken from the output;
                        // for saves it shows a failure toast, closes the progress dialog and
                        // deletes the partial file.
                        probedDuration = FileUtils.getDuration(s);
                    } else {
                        ToastUtils.makeText(getContext(), getString(R.string.can_not_create_file), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
                        progressDialog.dismiss();
                        // Removes whatever partial GIF the failed run left at path.
                        new File(path).delete();
                    }
                }

                @Override
                public void onSuccess(String s) {

                    if (isProbe) {
                        Logger.log("naaaaaaaaaaa  " + s);

                        FileUtils.getDuration(s);
                    } else {
                        // A run that finishes after the user cancelled records nothing and stays
                        // on this screen.
                        if (saveCancelled) {
                            return;
                        }
                        if(saveMode==0){
                            MediaScanner.scanVideo(getContext(), path, fileName);
                            // Type 0 rows store the media duration read back from the file.
                            recordManager.insert(fileName, path, Long.valueOf(FileUtils.getMediaDuration(path)), String.valueOf(new File(path).length()), 0, "", "");
                        }else {
                            MediaScanner.scanGif(getContext(), path, fileName);
                            // GIF rows are stored with duration 0 and type 2.
                            recordManager.insert(fileName, path, Long.valueOf(0), String.valueOf(new File(path).length()), 2, "","");
                        }
                        ToastUtils.makeText(getContext(), getString(R.string.create_file), ToastUtils.LENGTH_SHORT_FLAG, 1).show();
                        // Restores the resize mode that startConversion switched to pan.
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        progressDialog.setProgress(100);
                        progressDialog.dismiss();
                        Bundle bundle = new Bundle();
                        // The tab number matches the database type written above: 0 for video, 2
                        // for GIF.
                        if(saveMode==0){
                            bundle.putInt("open_fragment", 0);
                        }else {
                            bundle.putInt("open_fragment", 2);
                        }
                        StudioFragment newFragment = new StudioFragment();
                        newFragment.setArguments(bundle);
                        addFragment(newFragment);
                    }
                }

                @Override
                public void onProgress(String s) {
                    if (!isProbe) {
                        Logger.log(s);
                        // Progress is measured against the clip's length in whole seconds (the
                        // command's -t), e.g. 5 s into a 20 s clip gives 25%.
                        int clipSeconds = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000)
                                - Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000);
                        int time = (int) FileUtils.parseProgress(s, clipSeconds);
                        // Float division keeps a partial fraction, where integer division would
                        // give 0 until the end.
                        float fraction = time / (float) clipSeconds;
                        if (progressDialog != null) {
                            progressDialog.setProgress((int) (fraction * 100));
                        }
                    }
                }

                @Override
                public void onFinish() {
                    Logger.log("aaaaaaaaaa");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getContext());
        // The dialog can't be dismissed by touch or back, so only its Cancel button, through
        // cancelSave, ends it early.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(R.string.progress_dialog_saving));
        progressDialog.setProgress(0);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), this::onCancelSave);
        progressDialog.show();
    }

    private void onCancelSave(DialogInterface dialog, int which) {
        cancelSave();
    }

    private void cancelSave() {
        // The flag is set before the kill, so a success that arrives late is ignored.
        saveCancelled = true;
        if (ffmpeg.isFFmpegCommandRunning()) {
            ffmpeg.killRunningProcesses();
        }
        if (savePath != null) {
            // savePath holds the full .gif path of the current save, so the partial output is
            // removed.
            new File(savePath).delete();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCancel() {
        // The rename dialog exists only after a valid span has been converted once.
        if (renameDialog == null) {
            return;
        }
        renameDialog.dismissDialog();
    }

    @Override
    public void onEmptyName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
    }

    @Override
    public void onInvalidName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
    }
}
