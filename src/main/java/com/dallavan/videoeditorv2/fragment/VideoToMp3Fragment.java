/*
 * Lets the user pick a time range of a video on a timeline and extract its audio with ffmpeg, in a
 * chosen format and bitrate. setupViews binds the views, player and timeline. The save menu runs
 * startSave, which checks that the range is at least one second long and opens a rename dialog.
 * Its onSubmit shows a progress dialog and calls saveFile, which turns the format state left by
 * the popups (useAac, useM4a, extension, bitrate) into ffmpeg arguments for runFfmpeg. On success
 * the file is scanned, stored in AudioDatabase, and the screen is replaced by StudioFragment.
 */
package com.dallavan.videoeditorv2.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dallavan.videoeditorv2.activity.MainActivity;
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
import com.dallavan.videoeditorv2.video.VideoTimelineView;
import com.dallavan.videoeditorv2.view.RangeSeekBar;
import com.editor.video.vishimi.std.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class VideoToMp3Fragment extends BaseFragment
        implements View.OnClickListener, RenameListener, VideoControllerView.VideoControllerListener {
    /**
     * Set when a timeline handle moves or the end-of-range poll pauses playback. onVideoPlay then
     * restarts from the left handle instead of the current position. Cleared by onSeekFinished or
     * after that restart.
     */
    private boolean wasSeeking;
    /**
     * Used by saveFile when no bitrate was chosen for a re-encoded, non-M4A format.
     */
    private String defaultBitrate = "128k";

    /**
     * Created in showSaveProgress; the ffmpeg callbacks and cancelConversion update or dismiss it.
     */
    private ProgressDialog progressDialog;
    private MyVideoView_Old videoView;
    private VideoTimelineView timeline;
    private RangeSeekBar rangeSeekBar;

    /**
     * Obtained in bindViews; runFfmpeg starts commands on it and cancelConversion kills them.
     */
    private com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg;
    private VideoModel videoModel;
    private TextView formatText;
    private TextView bitrateText;
    /**
     * Builds the timestamp in the default file name; Locale.US keeps the digits ASCII whatever the
     * device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Whole-second length of the range, set by startSave; onProgress divides elapsed seconds by
     * it.
     */
    private int durationSeconds;
    /**
     * Starts as the output folder, and saveFile then appends name and extension. cancelConversion
     * deletes the file at this full path.
     */
    private String outputPath;
    private String defaultExtension = ".mp3";
    private String[] ffmpegArgs;

    private RenameFileDialog renameDialog;

    /**
     * True selects the stream-copy AAC mode, in which the bitrate row is dimmed and its popup
     * refuses to open. Starts true and turns false once a listed format is chosen.
     */
    private boolean useAac = true;
    /**
     * Marks M4A output, which takes its bitrate from the shorter m4a lists and from m4aBitrate.
     */
    private boolean useM4a = false;
    /**
     * Null until a listed format is chosen, in which case saveFile falls back to defaultExtension.
     * saveFile also overwrites it for the M4A and copy modes.
     */
    private String extension = null;
    private String bitrate = null;
    private String unusedTitle = null;
    private static final String VIDEO_EXT = ".mp4";

    private static final int FORMAT_DEFAULT = 0;

    private VideoControllerView controller;
    View bitrateView;
    View formatView;
    private static final int MODE_FAST = 1;
    private static final int MODE_MEDIUM = 2;
    private static final int MODE_SLOW = 2;
    public static int mode;
    public static int defaultFormat = MODE_MEDIUM;

    /**
     * Parallel with formatLabels and indexed by format menu position; index 2 (".m4a") is the M4A
     * case that onFormatSelected and showBitratePopup test for.
     */
    private String[] audioExtensions = { ".mp3", ".wav", ".m4a", ".aac", ".oga" };
    private String[] formatLabels = { "MP3", "WAV", "M4A", "AAC", "OGG" };
    /**
     * bitrateLabels and bitrateValues are parallel; onBitrateMenuItem maps 128/160/192/256/320 to
     * indices 0 to 4.
     */
    private String[] bitrateLabels = { "128kbps", "160kbps", "192kbps", "256kbps", "320kbps" };
    private String[] bitrateValues = { "128k", "160k", "192k", "256k", "320k" };
    /**
     * Three-entry M4A subset; onBitrateMenuItem maps 128/192/256 to indices 0/1/2 here.
     */
    private String[] m4aBitrateValues = { "128k", "192k", "256k" };
    private String[] m4aBitrateLabels = { "128kbps", "192kbps", "256kbps" };
    /**
     * Null until an M4A bitrate is picked; saveFile then uses "128k".
     */
    private String m4aBitrate = null;

    /**
     * The arguments must carry a VideoModel parcelable under "video_model", which bindViews reads.
     */
    public static VideoToMp3Fragment newInstance(Bundle args) {
        VideoToMp3Fragment fragment = new VideoToMp3Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Order matters: bindViews sets videoModel and the views that setupPlayer and setupTimeline
     * dereference.
     */
    @Override
    public void setupViews() {
        bindViews();
        setClickListeners();
        setupPlayer();
        setupTimeline();
    }

    @Override
    public void initToolbar() {
        // Clearing first means inflating menu_save does not add to items already on the toolbar.
        super.initToolbar();
        getToolbar().getMenu().clear();
        getToolbar().setTitle(getString(R.string.video_to_mp3));
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(this::onNavigationClick);
        getToolbar().inflateMenu(R.menu.menu_save);
        getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(this::onSaveMenuClick);
    }

    private void onNavigationClick(View v) {
        getFragmentManager().popBackStack();
    }

    private boolean onSaveMenuClick(MenuItem item) {
        startSave();

        return true;
    }

    /**
     * Converts the handle fractions to whole seconds: fraction × length in ms / 1000, rounded.
     * Handles at 0.1 and 0.12 of an 8000 ms video round 0.8 and 0.96 both to 1, giving a length of
     * 0 and the time_fail toast. ADJUST_PAN is set for the rename dialog's keyboard, and onDestroy
     * or a successful save sets ADJUST_RESIZE again.
     */
    private boolean startSave() {
        pausePlayback();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        int startSec = Math.round(timeline.getLeftProgress() * timeline.getVideoLength() / 1000f);
        int endSec = Math.round(timeline.getRightProgress() * timeline.getVideoLength() / 1000f);
        durationSeconds = endSec - startSec;
        if (durationSeconds < 1) {
            ToastUtils.makeText(getContext(), getString(R.string.time_fail), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
            return true;
        }

        String defaultFileName = "AC_" + dateFormat.format(System.currentTimeMillis());

        // Passes this fragment as the RenameListener, so the dialog's result comes back through
        // onSubmit, onCancel, onEmptyName or onInvalidName.
        renameDialog = new RenameFileDialog(getContext(), this, defaultFileName, getString(R.string.save));
        renameDialog.setupViews();

        return true;
    }

    private void setClickListeners() {
        bitrateView = findView(R.id.view_bitrate);
        formatView = findView(R.id.view_format);

        bitrateView.setOnClickListener(this);
        formatView.setOnClickListener(this);
    }

    /**
     * Reads the VideoModel and binds views; setupPlayer and setupTimeline rely on both.
     */
    private void bindViews() {
        if (getArguments() == null) {
            getFragmentManager().popBackStack();
        }

        ffmpeg = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(getContext());
        videoModel = getArguments().getParcelable("video_model");

        formatText = findView(R.id.tv_show_format);
        bitrateText = findView(R.id.tv_show_bitrate);
        timeline = findView(R.id.video_timeline);
        videoView = findView(R.id.video_view);


        // One view, foreground_video, serves as the video view's dependent view and as the
        // playback controller.
        videoView.setDependentView(findView(R.id.foreground_video));
        controller = findView(R.id.foreground_video);
        controller.setListener(this);
        controller.setVideoView(videoView);

        // For an ".mp4" source the screen starts in the fast AAC copy mode, with the bitrate row
        // dimmed.
        if (FileUtils.getExtension(videoModel.getPath()).equals(VIDEO_EXT)) {
            dimBitrate(true);
            useAac = true;
            formatText.setText("AAC" + " (" + getString(R.string.fast) + ")");
        }
    }

    protected MyVideoView_Old.MediaListener mediaListener = new MyVideoView_Old.MediaListener() {
        @Override
        public void onMediaProgress(long time) {

        }

        @Override
        public void onMediaPlay() {

        }

        @Override
        public void onMediaPause() {

        }
    };

    private void setupPlayer() {
        videoView.setVideoPath(videoModel.getPath());
        videoView.setMediaListener(mediaListener);
        videoView.setOnPreparedListener(this::onVideoPrepared);
        videoView.setOnErrorListener(VideoToMp3Fragment::onPlayerError);
    }

    /**
     * Starting and then pausing shows the first frame without playing on. The listener handling is
     * switched off around that pair and restored afterwards.
     */
    private void onVideoPrepared(MediaPlayer mp) {
        videoView.setHandleListener(false);
        videoView.start();
        videoView.pause();
        videoView.setHandleListener(true);
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so its completion listener is not
     * invoked.
     */
    private static boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        return true;

    }

    /**
     * A length of zero or less means the timeline could not read the file: toast and leave the
     * screen.
     */
    private void setupTimeline() {
        timeline.reset();
        timeline.setVideoPath(videoModel.getPath());
        timeline.setOnProgressChangeListener(this::onTimelineSeek);

        if (timeline.getVideoLength() <= 0) {
            ToastUtils.makeText(getContext(), getString(R.string.not_support_this_file), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
            getFragmentManager().popBackStack();
        }
    }

    /**
     * The progress value is passed straight to seekTo as milliseconds. Playback is paused and
     * wasSeeking set, so the next play restarts from the left handle.
     */
    private void onTimelineSeek(boolean left, long progress) {
        wasSeeking = true;
        if (videoView.isPlaying()) {
            videoView.pause();
            controller.showPauseState();
        }
        videoView.seekTo((int) progress);
    }

    /**
     * Stops a running ffmpeg command, deletes whatever output was written to outputPath, and
     * closes the progress dialog. It relies on saveFile having set outputPath.
     */
    private void cancelConversion() {
        if (ffmpeg.isFFmpegCommandRunning()) {
            ffmpeg.killRunningProcesses();
        }
        if (new File(outputPath).exists()) {
            new File(outputPath).delete();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Not cancelable, so back presses or outside touches cannot close it; only the Cancel button,
     * through cancelConversion, can. Progress runs 0 to 100, ProgressDialog's default maximum.
     */
    private void showSaveProgress() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.setTitle(getString(R.string.progress_dialog_saving));
        progressDialog.setProgress(0);

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                this::onSaveCancelled);
        progressDialog.show();
    }

    private void onSaveCancelled(DialogInterface dialog, int which) {
        cancelConversion();
    }

    @Override
    public void onDestroy() {
        // Restores the resize mode that startSave switched to pan.
        getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        super.onDestroy();
    }

    /**
     * Pauses, and stops the end-of-range poll (play schedules it again). The null guard covers
     * calls made before the views are bound.
     */
    public void pausePlayback(){
        if (videoView == null||controller==null){
            return;
        }
        videoView.pause();
        controller.showPauseState();
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops playback and the end-of-range poll when the fragment leaves the foreground.
        pausePlayback();
    }

    /**
     * Starts the command through the library's execute. The response handler reports progress into
     * the dialog and, on success, records the file. If a command is already running, the exception
     * is only printed.
     */
    private void runFfmpeg(String[] cmd, final String savedPath, final String fileName) {
        Log.e("xxx", "cccccccccccccc");
        try {
            ffmpeg.execute(cmd, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    Logger.log("xxx", "Success " + message);
                    Logger.log("xxx", "Success " + FileUtils.findBitrate(message));
                    // findBitrate returns text such as "bitrate= 128.0kbits/s", with 128 kbit/s
                    // assumed when nothing is found. Splitting on the space gives "128.0kbits/s",
                    // and splitting that on "." leaves "128".
                    String bitrateAudio = FileUtils.findBitrate(message);
                    if (bitrateAudio.equals("")) {
                        bitrateAudio = "bitrate= 128.0kbits/s";
                    }
                    String[] bitrateParts = bitrateAudio.split(" ");
                    String bitrateKbps = bitrateParts[1].split("\\.")[0];
                    // Registers the new file with the media scanner before it is stored in the
                    // app's audio database with its duration, byte size and kbps.
                    MediaScanner.scanFile(getContext(), savedPath);
                    AudioDatabase.getInstance(getContext())
                            .insert(fileName, savedPath, Long.valueOf(FileUtils.getMediaDuration(savedPath)),
                                    String.valueOf(new File(savedPath).length()), 1, "", bitrateKbps);
                    ToastUtils.makeText(getContext(), getString(R.string.save_audio_success), ToastUtils.LENGTH_SHORT_FLAG, 1).show();
                    getActivity().getWindow()
                            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    progressDialog.setProgress(100);
                    progressDialog.dismiss();
                    // Opens StudioFragment with "open_fragment" set to 1 in its arguments.
                    Bundle bundle = new Bundle();
                    bundle.putInt("open_fragment", 1);
                    StudioFragment studioFragment = new StudioFragment();
                    studioFragment.setArguments(bundle);
                    replaceFragment(studioFragment);
                    ((MainActivity) getActivity()).showInterstitialAd(false);
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onProgress(String message) {
                    Logger.log("xxx", message);
                    try {
                        // parseProgress yields elapsed seconds, e.g. 30 of a 60-second range gives
                        // 0.5 and the dialog shows 50. Parse errors are caught so a malformed line
                        // does not end the callback.
                        int seconds = (int) FileUtils.parseProgress(message, durationSeconds);
                        float progress = (float) seconds / durationSeconds;

                        if (progressDialog == null) {
                            return;
                        }
                        progressDialog.setProgress((int) (progress * 100));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String message) {
                    // Shows the conversion-failed toast and closes the dialog when it exists.
                    Logger.log("xxx", "FAILED with output: " + message);

                    ToastUtils.makeText(getContext(), getString(R.string.can_not_convert), ToastUtils.LENGTH_SHORT_FLAG, 3)
                            .show();
                    if (progressDialog == null) {
                        return;
                    }
                    progressDialog.dismiss();
                }

                @Override
                public void onStart() {
                }
            });
        } catch (com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The bitrate row opens its popup in shown mode; the format row opens the format menu.
        switch (v.getId()) {

            case R.id.view_bitrate:
                showBitratePopup(true, true);
                break;

            case R.id.view_format:
                showFormatPopup();
                break;
        }
    }

    /**
     * Index follows audioExtensions/formatLabels; index 2 is M4A. Choosing any listed format
     * leaves copy mode by clearing useAac.
     */
    private void onFormatSelected(int index, PopupMenu popupMenu) {
        if (index == 2) {
            useM4a = true;
        } else {
            useM4a = false;
        }
        extension = audioExtensions[index];
        useAac = false;
        formatText.setText(formatLabels[index]);
        popupMenu.dismiss();
    }

    /**
     * Gray marks the bitrate as not applicable, which matches showBitratePopup returning early
     * while useAac is set.
     */
    private void dimBitrate(boolean dimmed) {
        if (dimmed) {
            bitrateText.setTextColor(Color.GRAY);
        } else {
            bitrateText.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Stores the M4A value and label from the parallel M4A arrays.
     */
    private void onM4aBitrateSelected(int index, PopupMenu popupMenu) {

        m4aBitrate = m4aBitrateValues[index];
        bitrateText.setText(m4aBitrateLabels[index]);
        popupMenu.dismiss();
    }

    /**
     * Also clears useM4a, so saveFile then uses bitrate rather than m4aBitrate.
     */
    private void onBitrateSelected(int index, PopupMenu popupMenu) {
        useM4a = false;

        bitrate = bitrateValues[index];
        bitrateText.setText(bitrateLabels[index]);
        popupMenu.dismiss();
    }

    /**
     * The list is inflated by extension, M4A or standard, and useM4a is set to match. With isShow
     * (bitrate row click) it selects index 0 and shows the popup. Without it (after a format
     * change) it only resets the selection to index 0 of the matching list, so picking MP3 resets
     * the bitrate to 128k.
     */
    private void showBitratePopup(boolean isShow, boolean isM4a) {
        if (useAac) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(getContext(), bitrateView);
        if (extension != null) {
            if (extension.equals(audioExtensions[2])) {
                useM4a = true;
                popupMenu.inflate(R.menu.menu_bitrate_m4a);
            } else {
                useM4a = false;
                popupMenu.inflate(R.menu.menu_bitrate);
            }
        } else {
            useM4a = false;
            popupMenu.inflate(R.menu.menu_bitrate);
        }
        if (isShow) {
            onBitrateSelected(0, popupMenu);
            popupMenu.show();
        } else {
            if (isM4a) {
                onM4aBitrateSelected(0, popupMenu);
            } else {
                onBitrateSelected(0, popupMenu);
            }
        }

        popupMenu.setOnMenuItemClickListener(item -> onBitrateMenuItem(popupMenu, item));
    }

    /**
     * Items map to different indices by list: 192k is M4A index 1 but standard index 2. The 160k
     * and 320k items always use the standard arrays. The popup is dismissed here and the method
     * returns false.
     */
    private boolean onBitrateMenuItem(PopupMenu popupMenu, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_128:// 128k
                if (useM4a) {
                    onM4aBitrateSelected(0, popupMenu);
                } else {
                    onBitrateSelected(0, popupMenu);
                }

                break;
            case R.id.item_160:// 160k
                onBitrateSelected(1, popupMenu);
                break;
            case R.id.item_192:// 192k
                if (useM4a) {
                    onM4aBitrateSelected(1, popupMenu);
                } else {
                    onBitrateSelected(2, popupMenu);
                }
                break;
            case R.id.item_256:// 256k
                if (useM4a) {
                    onM4aBitrateSelected(2, popupMenu);
                } else {
                    onBitrateSelected(3, popupMenu);
                }
                break;
            case R.id.item_320:// 320k
                onBitrateSelected(4, popupMenu);
                break;
            default:
                break;
        }
        popupMenu.dismiss();
        return false;
    }

    /**
     * The copy item's title is set at runtime to the same "AAC (fast)" text that formatText shows
     * for that mode.
     */
    private void showFormatPopup() {
        PopupMenu popupMenu = new PopupMenu(getContext(), formatView);
        popupMenu.inflate(R.menu.menu_format);
        popupMenu.getMenu().findItem(R.id.item_aac_copy).setTitle("AAC" + " (" + getString(R.string.fast) + ")");
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(item -> this.onFormatMenuItem(popupMenu, item));
    }

    /**
     * For listed formats, onFormatSelected must run before showBitratePopup: it clears useAac,
     * without which the popup would return early and leave the bitrate unchanged.
     */
    private boolean onFormatMenuItem(PopupMenu popupMenu, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_mp3:// mp3
                onFormatSelected(0, popupMenu);
                showBitratePopup(false, false);
                dimBitrate(false);
                break;
            case R.id.item_wav:// wav
                onFormatSelected(1, popupMenu);
                showBitratePopup(false, false);
                dimBitrate(false);
                break;
            case R.id.item_m4a:// m4a
                onFormatSelected(2, popupMenu);
                showBitratePopup(false, true);
                dimBitrate(false);
                break;
            case R.id.item_aac:// aac
                onFormatSelected(3, popupMenu);
                showBitratePopup(false, false);
                dimBitrate(false);
                break;
            case R.id.item_aac_copy:// aac, stream copy
                // Copy mode: no re-encoding, so the bitrate row is dimmed and its popup disabled.
                useAac = true;
                useM4a = false;
                formatText.setText("AAC" + " (" + getString(R.string.fast) + ")");
                dimBitrate(true);
                break;
            default:
                break;
        }
        popupMenu.dismiss();
        return false;
    }

    @Override
    public void onCancel() {
        // Ignores calls made before any rename dialog was created.
        if (renameDialog == null) {
            return;
        }
        renameDialog.dismissDialog();
    }

    /**
     * The progress dialog is shown first, then saveFile builds and starts the ffmpeg command.
     */
    @Override
    public void onSubmit(String name, String extension) {
        showSaveProgress();
        saveFile(name);
    }

    @Override
    public void onVideoPause() {
        pausePlayback();
    }

    @Override
    public void onEmptyName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastUtils.LENGTH_SHORT_FLAG, 3)
                .show();
    }

    @Override
    public void onInvalidName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_contain_character),
                ToastUtils.LENGTH_SHORT_FLAG, 3).show();
    }

    @Override
    public void onSeekFinished() {
        // Clearing it makes the next play resume from the current position.
        wasSeeking = false;
    }

    /**
     * After a seek, playback restarts from the left handle: leftProgress × 100 × duration / 100
     * equals leftProgress × duration, so 0.25 of 60000 ms seeks to 15000 ms. Either way the
     * end-of-range poll is then scheduled.
     */
    @Override
    public void onVideoPlay() {
        if (videoView != null && controller != null) {
            if (wasSeeking) {
                Logger.log(" xxx              "+(int)(timeline.getLeftProgress() *100* videoView.getDuration() / 100));

                videoView.seekTo((int) (timeline.getLeftProgress() *100* videoView.getDuration() / 100));
                videoView.start();
                controller.showPlayState();
                wasSeeking = false;
            } else {
                Logger.log(" xxx endddd");
                videoView.start();
                controller.showPlayState();
            }
        }
        scheduleEndCheck();
    }

    /**
     * Created on the first play, on the thread that runs onVideoPlay. scheduleEndCheck and
     * pausePlayback both clear its queue.
     */
    private Handler progressHandler;

    // Polls playback and pauses once it passes the right edge of the selected range.
    private void scheduleEndCheck() {
        if (progressHandler == null) {
            progressHandler = new Handler();
        }
        // Removing pending runs first keeps repeated plays from stacking parallel polls.
        progressHandler.removeCallbacksAndMessages(null);
        progressHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The right edge in ms is rightProgress × duration, so 0.5 of 60000 ms stops at
                // 30000. Checks run every 500 ms, so playback can pass the edge by up to one
                // interval. Setting wasSeeking makes the next play start again at the left handle.
                if (videoView.getCurrentPosition()
                        >= (timeline.getRightProgress() *100* videoView.getDuration() / 100)) {
                    wasSeeking = true;
                    pausePlayback();
                    progressHandler.removeCallbacksAndMessages(null);
                } else {
                    progressHandler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    /**
     * The folder comes from the "local_save_file" preference or defaults to BsVideoEditor under
     * external storage. The name is appended without a separator, so a stored folder must end with
     * one.
     */
    private void saveFile(String fileName) {
        outputPath = AppPreferences.getInstance().get("local_save_file", String.class, "");
        if (TextUtils.isEmpty(outputPath)) {
            outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
        }

        File f = new File(outputPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        // Extension and bitrate resolve in priority order: M4A forces ".m4a" with m4aBitrate or
        // 128k, copy mode forces ".aac", otherwise the chosen extension and bitrate apply,
        // defaulting to ".mp3" and 128k.
        if (useM4a) {
            extension = ".m4a";
            if (m4aBitrate == null) {
                m4aBitrate = "128k";
            }
            bitrate = m4aBitrate;
        } else if (useAac) {
            extension = ".aac";
        } else {
            if (extension == null) {
                extension = defaultExtension;
            }
            if (bitrate == null) {
                bitrate = defaultBitrate;
            }
        }
        outputPath += fileName + extension;

        // Both values are whole seconds, computed the same way as in startSave, and lengthSec holds
        // the length of the range rather than its end. For example, handles at 0.25 and 0.5 of a
        // 60000 ms video give startSec 15 and lengthSec 15. ffmpeg reads these plain numbers as seconds
        // for -ss and -t.
        int startSec = Math.round(timeline.getLeftProgress() * timeline.getVideoLength() / 1000f);
        int lengthSec = Math.round(timeline.getRightProgress() * timeline.getVideoLength() / 1000f)-startSec;

        // A zero-length range returns here without starting ffmpeg.
        if (lengthSec == 0) {
            return;
        }
        // Copy mode copies the audio stream with "-acodec copy", so no bitrate is passed.
        if (useAac) {
            ffmpegArgs = new String[] {
                    "-i",
                    videoModel.getPath(),
                    "-ss",
                    startSec + "",
                    "-t",
                    String.valueOf(lengthSec),
                    "-acodec",
                    "copy",
                    "-metadata",
                    "title=" + fileName,
                    "-metadata",
                    "artist=" + "<unknown>",
                    "-metadata",
                    "album=" + "<unknown>",
                    outputPath
            };
        } else if((videoModel.getPath().contains(".mp4") && outputPath.contains(".mp4"))
                ||(videoModel.getPath().contains(".flv") && outputPath.contains(".aac"))){
            // The branch tests below use substring checks on the full paths, folders included.
            // This one covers an ".mp4" output from an ".mp4" source, or ".aac" from an ".flv"
            // source, and encodes audio at the chosen bitrate.
            ffmpegArgs = new String[] {
                    "-i",
                    videoModel.getPath(),
                    "-ss",
                    startSec + "",
                    "-t",
                    String.valueOf(lengthSec),
                    "-b:a",
                    bitrate,
                    "-metadata",
                    "title=" + fileName,
                    "-metadata",
                    "artist=" + "<unknown>",
                    "-metadata",
                    "album=" + "<unknown>",
                    outputPath
            };
    }else if((videoModel.getPath().contains(".avi")&&outputPath.contains(".m4a"))
        || (outputPath.contains(".m4a")&& videoModel.getPath().contains(".flv"))  ){
            // AVI or FLV sources to ".m4a" resample to 44100 Hz, and "-f" sets the output
            // container explicitly rather than inferring it from the name.
            ffmpegArgs = new String[] {
                    "-i",
                    videoModel.getPath(),
                    "-ss",
                    startSec + "",
                    "-t",
                    String.valueOf(lengthSec),
                    "-ar",
                    "44100",
                    "-b:a",
                    bitrate,
                    "-metadata",
                    "title=" + fileName,
                    "-metadata",
                    "artist=" + "<unknown>",
                    "-metadata",
                    "album=" + "<unknown>",
                    "-f",
                    "mp3",
                    outputPath
            };
        } else if( !videoModel.getPath().contains(".flv")&&!outputPath.contains(".m4a")&&!videoModel.getPath().contains(".avi") ) {
            // Reached when the source has neither ".flv" nor ".avi" and the output is not ".m4a",
            // e.g. "clip.mp4" to "song.mp3". The argument list also carries libx264 video rate
            // options next to the 44100 Hz audio settings.
            ffmpegArgs = new String[] {
                    "-i",
                    videoModel.getPath(),
                    "-ss",
                    startSec + "",
                    "-t",
                    String.valueOf(lengthSec),
                    "-c:v",
                    "libx264",
                    "-b:v",
                    "2600k",
                    "-minrate",
                    "1M",
                    "-maxrate",
                    "1M",
                    "-bufsize",
                    "2600k",
                    "-ar",
                    "44100",
                    "-b:a",
                    bitrate,
                    "-metadata",
                    "title=" + fileName,
                    "-metadata",
                    "artist=" + "<unknown>",
                    "-metadata",
                    "album=" + "<unknown>",
                    outputPath
            };
        }
            else {
            // Remaining cases, e.g. "clip.avi" to "song.mp3", keep only the audio streams with
            // "-map 0:a" and resample to 44100 Hz.
            ffmpegArgs = new String[] {
                    "-i",
                    videoModel.getPath(),
                    "-ss",
                    startSec + "",
                    "-t",
                    String.valueOf(lengthSec),
                    "-map",
                    "0:a",
                    "-ar",
                    "44100",
                    "-b:a",
                    bitrate,
                    "-metadata",
                    "title=" + fileName,
                    "-metadata",
                    "artist=" + "<unknown>",
                    "-metadata",
                    "album=" + "<unknown>",
                    outputPath
            };
        }
        // outputPath now holds the full file path that runFfmpeg reports on success and that
        // cancelConversion deletes.
        runFfmpeg(ffmpegArgs, outputPath, fileName);
    }

    @Override

    protected int getLayoutResId() {
        return R.layout.videotomp3;
    }
}
