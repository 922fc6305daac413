/*
 * Hosts a three-tab editor for one video: trimming it, turning a span of it into a GIF, or mixing
 * picked music into it. The trim and GIF tabs share a timeline whose left and right handles give
 * start and end seconds. A second player with its own MediaPlayer previews the picked music. The
 * open tab picks which ffmpeg argument array startSave builds. runFfmpegSave then runs it, records
 * the output in AudioDatabase and replaces this fragment with StudioFragment. The receiver is
 * registered in onCreate and removed in onDestroy, and setupViews must run initFromArguments
 * before the other setup steps.
 */
package com.dallavan.videoeditorv2.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.adapter.TabPagerAdapter;
import com.dallavan.videoeditorv2.custom.CustomViewPager;
import com.dallavan.videoeditorv2.custom.adapter.SpinnerArrayAdapter;
import com.dallavan.videoeditorv2.database.AudioDatabase;
import com.dallavan.videoeditorv2.dialog.RenameFileDialog;
import com.dallavan.videoeditorv2.adapter2.ResolutionUtil;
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
import com.editor.video.vishimi.std.R;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.xiao.nicevideoplayer.NiceVideoPlayer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Acts as listener for the music MediaPlayer (prepared, completion), for the volume sliders, for
 * the trim controller overlay and for the rename dialog, so most user and player events land in
 * methods of this one class.
 */
public class TrimVideoFragment extends BaseFragment
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        RenameListener, VideoControllerView.VideoControllerListener,
        NiceVideoPlayer.a_2, com.xiao.nicevideoplayer.k.a_2 {
    /**
     * Upper bound of both volume sliders and the final value of the save progress dialog; a slider
     * value of 0..100 maps to a volume of 0.0..1.0.
     */
    private static final int MAX_PERCENT = 100;
    /**
     * Tab indices follow the order of the TabLayout tabs, and tabIndex holds one of them to pick
     * the command and the dialog in onSaveClicked and startSave.
     */
    private static final int TAB_GIF = 1;
    private static final int TAB_TRIM = 0;
    private static final int TAB_ADD_MUSIC = 2;
    private String[] commandArgs;
    private BetterVideoPlayer videoPlayer;
    private AlertDialog.Builder dialogVideoConverterBuilder;
    private AlertDialog dialogVideoConverter;
    private EditText mNameEditText;
    private TextView mFastTextView;
    private TextView mResolutionTextView;
    private ImageView mFastImageView;
    private ImageView mSlowImageView;
    private Spinner resolutionSpinner;
    private SpinnerArrayAdapter resolutionArrayAdapter;
    private VideoModel videoModel;
    private MediaPlayer mediaPlayer;
    private Uri videoUrl;
    private FFmpeg mFFmpeg;
    private RenameFileDialog dialogRename;
    private ProgressDialog progressDialog;
    private AudioDatabase mDataBase;
    private NiceVideoPlayer mVideoPlayer;
    private MyVideoView_Old videoView;
    private VideoTimelineView mTimelineView;
    private VideoControllerView mControllerView;
    private Handler handler;
    private TextView tvTitle;
    private String scope = null;
    private View musicPanel;
    private View view_trim;
    private View view_add_music;
    private View musicPanelSpare;
    private TextView tv_save;
    private ProgressDialog musicProgressDialog;
    /**
     * Holds the output folder first, then the full output path once startSave appends the name;
     * cancelFfmpeg deletes whatever path it holds.
     */
    private String newFfmpegFile = null;
    private boolean isReady = false;
    /**
     * When true, the next play starts from the left trim handle; timeline drags and the
     * end-of-span poll set it, onSeekFinished and onVideoPlay clear it.
     */
    private boolean needSeek = false;
    /**
     * Reset by startSave and set by cancelFfmpeg; the save callbacks check it to kill the process
     * and to skip the success steps.
     */
    private boolean isCancelled = false;
    /**
     * Read from the arguments; 0 selects the trim title and the zero-length check in
     * setupTimeline.
     */
    private int action = 0;
    /**
     * One receiver object serves both actions, so the single unregisterReceiver call in onDestroy
     * removes both filters.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null String throws, so intents without an action are dropped here.
            if (intent == null || intent.getAction() == null)
                return;
            switch (intent.getAction()) {
                case "action_pause_video":
                    pausePlayback();
                    break;
                case "choose_music":
                    // Stops the window from resizing for the soft keyboard while the music is
                    // processed; onDestroy and a successful save set it back to resize.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    // A fresh dialog is built for each broadcast; it is shown from the ffmpeg
                    // onStart callback and dismissed on success or failure.
                    musicProgressDialog = new ProgressDialog(getContext());
                    musicProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    musicProgressDialog.setTitle(R.string.progress_dialog_saving);
                    musicProgressDialog.setIndeterminate(true);
                    musicProgressDialog.setCancelable(false);
                    // The command array comes from the sender. audioPath is stored before the run,
                    // because prepareAudioPlayer reads it once the command succeeds.
                    String[] commands = intent.getStringArrayExtra("command");
                    audioPath = intent.getStringExtra("path_music");
                    runPreviewCommand(commands);
                    break;
            }
        }
    };
    private View musicPanelSpace;
    private int tabIndex = TAB_TRIM;
    private int widthVideo;
    private int heightVideo;
    /**
     * Switching tabs only swaps panels and toolbar menus inside this fragment; the pager content
     * itself stays hidden.
     */
    private TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, tab.getPosition());
            // The music tab hides the timeline and the trim panel, shows the volume panel and
            // gives the toolbar a save item wired to saveMusic.
            if (tab.getPosition() == TAB_ADD_MUSIC) {
                tabIndex = tab.getPosition();
                viewPager.setVisibility(View.INVISIBLE);
                mTimelineView.setVisibility(View.GONE);
                musicPanel.setVisibility(View.VISIBLE);
                view_trim.setVisibility(View.GONE);
                view_add_music.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.GONE);
                getToolbar().getMenu().clear();
                getToolbar().setTitle(getString(R.string.add_music));
                getToolbar().inflateMenu(R.menu.menu_save);

                getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(item -> saveMusic());
            } else {
                if (tab.getPosition() == TAB_TRIM) {
                    tabIndex = tab.getPosition();
                    tvTitle.setText(getString(R.string.trim_video));
                } else {
                    Logger.log("xxx index GIF" + tab.getPosition());
                    tabIndex = tab.getPosition();
                    tvTitle.setText(getString(R.string.convert_to_gif));
                }
                tvTitle.setVisibility(View.VISIBLE);
                // The pager is left invisible in both branches, since the tabs drive the panels of
                // this fragment rather than its pages.
                viewPager.setVisibility(View.INVISIBLE);
                mTimelineView.setVisibility(View.VISIBLE);
                musicPanel.setVisibility(View.GONE);
                view_trim.setVisibility(View.VISIBLE);
                view_add_music.setVisibility(View.GONE);
                // Clearing the menu removes the save item that the music tab added.
                getToolbar().getMenu().clear();
                getToolbar().setTitle(getString(R.string.video_editor));
                if (videoPlayer != null && videoPlayer.m())
                    videoPlayer.o();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // Sends the pause action that this fragment's own receiver handles, so leaving any tab
            // ends up in pausePlayback.
            getContext().sendBroadcast(new Intent("action_pause_video"));
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };
    private CustomViewPager viewPager;
    /**
     * Length of the trimmed span in whole seconds, set by startSave; it becomes the -t value and
     * the divisor for trim and GIF progress.
     */
    int mDuration = 0;
    private int selectedResolutionIndex = 1;
    /**
     * Scale argument in ffmpeg's WIDTH:HEIGHT form; null until a spinner item is picked, and reset
     * to null each time the save dialog opens.
     */
    private String resolution = null;
    private SeekBar seekBarVolumeVideo;
    private SeekBar seekBarVolumeMusic;
    private TextView tv_video;
    private TextView tv_music;
    /**
     * Volumes from 0.0 to 1.0 taken from the sliders; they are applied to the live players and
     * written into the music mix filter of startSave.
     */
    private float volumeVideo = 1.0f;
    private float volumeAudio = 1.0f;
    /**
     * Default file names get a timestamp in this pattern; Locale.US keeps the digits ASCII on any
     * device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Path of the music file named by the "choose_music" broadcast; null until then, and saveMusic
     * refuses to save while it is null.
     */
    private String audioPath = null;
    private boolean isDismissed = false;
    /**
     * Source size as "WIDTHxHEIGHT" from the arguments; it is split again by
     * readResolutionFromArguments and stored in the database for an unscaled save.
     */
    private String videoResolution;
    // Set when the video completes or music is picked, so the music restarts from the beginning on the next start
    private boolean stopAudio = false;

    public TrimVideoFragment() {
    }

    /**
     * The bundle must hold the keys read in initFromArguments, such as "video_model" and
     * "video_resolution".
     */
    public static TrimVideoFragment newInstance(Bundle bundle) {
        TrimVideoFragment fragment = new TrimVideoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(this::onBackClicked);
        // Back from the music picker the toolbar is set up again: the music tab keeps its save item
        if (tabIndex == TAB_ADD_MUSIC) {
            getToolbar().inflateMenu(R.menu.menu_save);
            getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(item -> saveMusic());
        }
    }

    private void onBackClicked(View view) {
        // Pops this fragment's transaction, returning to whatever screen added it.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_trim_video;
    }

    /**
     * The rename dialog reports back through onSubmit, which calls startSave while tabIndex still
     * selects the music tab, so the mix command is built.
     */
    public void showMusicSaveDialog() {
        pausePlayback();
        String fileName = "VA_" + dateFormat.format(System.currentTimeMillis());
        dialogRename = new RenameFileDialog(getContext(), this, fileName, getString(R.string.save));
        dialogRename.setupViews();
    }

    // Saves the video mixed with the picked music (the music tab's save)
    protected boolean saveMusic() {
        // Without the second player or a picked music file there is nothing to mix, so only a
        // toast is shown and true is returned.
        if (videoPlayer == null || audioPath == null) {
            ToastUtils.makeText(getContext(), getString(R.string.you_not_add_music), ToastUtils.LENGTH_SHORT_FLAG, 2).show();
        } else {
            videoPlayer.o();
            showMusicSaveDialog();
            return false;
        }
        return true;
    }

    /**
     * setupWithViewPager builds the tabs from the adapter, so the icons can only be set after it,
     * by the same index constants the listener compares.
     */
    public void setupTabs() {
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager = findView(R.id.viewPager);
        viewPager.setVisibility(View.GONE);
        viewPager.setAdapter(tabPagerAdapter);
        viewPager.setPagingEnabled(false);

        TabLayout tabLayout = findView(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(TAB_TRIM).setIcon(R.drawable.ic_cut);
        tabLayout.getTabAt(TAB_GIF).setIcon(R.drawable.ic_gift);
        tabLayout.getTabAt(TAB_ADD_MUSIC).setIcon(R.drawable.ic_msic);

        // A limit of 2 keeps all three pages alive, so switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(2);
        // The listener is added last, once the tabs and icons exist.
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);
    }


    // Registered once for the fragment's life (the view is made again after the music picker), so
    // "choose_music" runs one preview command
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerActionReceiver();
    }

    @Override
    public void setupViews() {
        initFromArguments();
        setupBetterPlayer();
        setupVideoView();
        setupTimeline();
        setupTabs();
    }

    private void setupBetterPlayer() {
        // Both players read the same local file given by the model's path.
        videoUrl = Uri.fromFile(new File(videoModel.getPath()));
        videoPlayer = findView(R.id.bvp);
        videoPlayer.setAutoPlay(false);
        videoPlayer.setSource(videoUrl);
        videoPlayer.setHideControlsOnPlay(true);
        videoPlayer.setBottomProgressBarVisibility(false);
        videoPlayer.a(getActivity().getWindow());
        // The callback bodies mirror the video player's events onto the music MediaPlayer, which
        // stays null until music has been picked.
        videoPlayer.setCallback(new com.halilibo.bettervideoplayer.a_2() {
            @Override
            public void a(BetterVideoPlayer player, Exception e) {
                Logger.log("Errorxxx " + e.getMessage());
                ToastUtils.makeText(getContext(), getString(R.string.not_support_this_file), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
                // An unplayable source shows a toast and leaves this screen.
                getFragmentManager().popBackStack();
            }

            @Override
            public void a(BetterVideoPlayer player) {
                Logger.log(" Stop video ");
                if (mediaPlayer == null) {
                    return;
                }
                mediaPlayer.stop();
            }

            @Override
            public void b(BetterVideoPlayer player) {
                player.a(volumeVideo, volumeVideo);
                Logger.log("Started");
                if (mediaPlayer == null) {
                    return;
                }
                // MediaPlayer throws IllegalStateException when start or setVolume runs in the
                // wrong state, for example before prepare; catching it keeps the callback from
                // crashing.
                try {
                    mediaPlayer.start();
                    mediaPlayer.setVolume(volumeAudio, volumeAudio);
                    // After the video finished or new music was picked, the music is rewound so it
                    // starts together with the video.
                    if (stopAudio) {
                        mediaPlayer.seekTo(0);
                    }
                    stopAudio = false;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void c(BetterVideoPlayer player) {
                Logger.log("Paused");
                if (mediaPlayer == null) {
                    return;
                }
                try {
                    mediaPlayer.pause();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void d(BetterVideoPlayer player) {
                Logger.log("Preparing");
            }

            @Override
            public void e(BetterVideoPlayer player) {
                Logger.log("Prepared");
                try {
                    // prepare blocks until the music file is ready; any exception, such as calling
                    // it a second time in a prepared state, is only printed.
                    if (mediaPlayer == null) {
                        return;
                    }
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void f(BetterVideoPlayer player) {
                // Marks the music to restart from zero on the next start, then pauses it.
                stopAudio = true;
                if (mediaPlayer == null) {
                    return;
                }
                try {
                    mediaPlayer.pause();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void a(int bufferPercent) {
                Logger.log("Buffering " + bufferPercent);
            }

            @Override
            public void a(int position, BetterVideoPlayer player) {
                if (mediaPlayer == null) {
                    return;
                }
                Logger.log("xxx position " + position);
                // Keep the music in step with the video unless the position is near the end of the music
                if (position < mediaPlayer.getDuration() - 1000) {
                    Logger.log("xxx seek " + position);
                    mediaPlayer.seekTo(position);
                    if (player.m()) {
                        mediaPlayer.start();
                    }
                } else if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }

            @Override
            public void a(BetterVideoPlayer player, boolean isShowing) {
            }
        });

        // Each progress tick is checked against the music length in syncPlayerPosition.
        videoPlayer.setProgressCallback((currentPosition, duration) -> syncPlayerPosition(currentPosition, duration));
    }


    /**
     * Pauses the music once the video position passes the end of the music. Example: music of
     * 20000 ms and video at 20500 ms pauses it if it is playing.
     */
    private void syncPlayerPosition(int currentPosition, int duration) {
        if (mediaPlayer == null) {
            return;
        }
        if (currentPosition >= mediaPlayer.getDuration() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_pause_video");
        // Runs in onCreate, when the fragment is attached, so getContext returns the host.
        getContext().registerReceiver(actionReceiver, filter);
        // "choose_music" carries an ffmpeg command, so only senders holding the app's signature
        // permission (MusicPickerFragment) are heard.
        getContext().registerReceiver(actionReceiver, new IntentFilter("choose_music"),
                getContext().getPackageName() + ".permission.CHOOSE_MUSIC", null);
    }

    // Polls the playback position and pauses once it passes the right trim handle
    private void schedulePlaybackStop() {
        // The Handler is created lazily and reused, so removeCallbacksAndMessages clears every
        // earlier poll.
        if (handler == null)
            handler = new Handler();
        // Drops any poll already queued, so only one chain checks the position at a time.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.log(" posssss     " + videoView.getCurrentPosition() + "___" + mTimelineView.getRightProgress() * 100.0f * videoView.getDuration() / 100.0f);
                // getRightProgress is a fraction from 0 to 1, and the *100 and /100 cancel out.
                // Example: right handle at 0.5 of a 60000 ms video stops playback at 30000 ms.
                if (videoView.getCurrentPosition() >= mTimelineView.getRightProgress() * 100.0f * videoView.getDuration() / 100.0f) {
                    Logger.log("paissssssssssssssss  ");
                    // Makes the next play restart from the left handle instead of continuing past
                    // the right one.
                    needSeek = true;
                    pausePlayback();
                    handler.removeCallbacksAndMessages(null);
                } else {
                    // Checks again every 500 ms, so playback can run up to about half a second
                    // past the right handle.
                    handler.postDelayed(this, 500);
                }
            }

        }, 500);
    }

    /**
     * Reads the arguments and finds the views that the later setup steps and the save flow use.
     */
    private void initFromArguments() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        mDataBase = AudioDatabase.getInstance(getContext());
        action = getArguments().getInt("actrion");
        videoModel = getArguments().getParcelable("video_model");
        videoResolution = getArguments().getString("video_resolution");
        scope = getArguments().getString("video_scope");
        // "video_resolution" must be present and in the WIDTHxHEIGHT form. Example: "1280x720"
        // gives a width of 1280 and a height of 720.
        String[] split = videoResolution.split("x");
        widthVideo = Integer.parseInt(split[0]);
        heightVideo = Integer.parseInt(split[1]);
        Logger.log("xxx " + videoResolution + "___" + scope);
        // A missing model leaves the screen at once and skips the view lookups below.
        if (videoModel == null) {
            getFragmentManager().popBackStack();
            return;
        }

        mFFmpeg = FFmpeg.getInstance(getContext());
        tvTitle = findView(R.id.tv_trim);
        tvTitle.setOnClickListener(this::onTrimClicked);

        mTimelineView = findView(R.id.video_timeline);
        videoView = findView(R.id.video_view);
        // The controller sits over the video view; setListener(this) sends its play, pause and
        // seek events to onVideoPlay, onVideoPause and onSeekFinished.
        videoView.setDependentView(findView(R.id.foreground_video));
        mControllerView = findView(R.id.foreground_video);
        mControllerView.setListener(this);
        mControllerView.setVideoView(videoView);
        if (action == 0) {
            tvTitle.setText(getString(R.string.trim_video));
        } else {
            tvTitle.setText(getString(R.string.convert_to_gif));
        }
        musicPanel = findView(R.id.view);
        view_add_music = findView(R.id.view_add_music1);
        view_trim = findView(R.id.view_trim1);

        tv_music = findView(R.id.tv_music_pecent);
        tv_video = findView(R.id.tv_video_pecent);
        seekBarVolumeVideo = findView(R.id.seekbar_volume);
        seekBarVolumeMusic = findView(R.id.seekbar_music);
        // Both sliders start at 100 to match the initial volumes of 1.0.
        seekBarVolumeMusic.setMax(MAX_PERCENT);
        seekBarVolumeVideo.setMax(MAX_PERCENT);
        seekBarVolumeVideo.setProgress(MAX_PERCENT);
        seekBarVolumeMusic.setProgress(MAX_PERCENT);
        seekBarVolumeVideo.setOnSeekBarChangeListener(this);
        seekBarVolumeMusic.setOnSeekBarChangeListener(this);

        findView(R.id.view2).setOnClickListener(this);
        findView(R.id.view3).setOnClickListener(this);
        // Only this view has a case in onClick; it opens the music picker.
        findView(R.id.view_choose_music).setOnClickListener(this);
    }

    /**
     * The title text doubles as the save button for the trim and GIF tabs.
     */
    private void onTrimClicked(View view) {
        onSaveClicked();
    }

    /**
     * Checks the span for trim and GIF, then opens the matching save dialog and pauses playback.
     * It returns true on every path.
     */
    private boolean onSaveClicked() {
        if (tabIndex == TAB_GIF || tabIndex == TAB_TRIM) {
            // The handles are fractions of the length in ms, so dividing by 1000 and rounding
            // gives whole seconds. Example: a 90000 ms video with handles at 0.1 and 0.4 gives 9
            // and 36, so 27 s in total.
            int startTime = Math.round(mTimelineView.getLeftProgress() * mTimelineView.getVideoLength() / 1000.0f);
            int endTime = Math.round(mTimelineView.getRightProgress() * mTimelineView.getVideoLength() / 1000.0f);
            int totalTime = endTime - startTime;
            if (tabIndex == TAB_TRIM) {
                if (totalTime < 1) {
                    ToastUtils.makeText(getContext(), getString(R.string.time_fail), ToastUtils.LENGTH_SHORT_FLAG, 2).show();
                    return true;
                }
            } else {
                // A GIF needs a span from 1 to 20 s; the 27 s example above is refused, while a
                // trim only needs at least 1 s.
                if ((totalTime > 20 || totalTime < 1)) {
                    ToastUtils.makeText(getContext(), getString(R.string.not_convert_to_gif), ToastUtils.LENGTH_SHORT_FLAG, 2).show();
                    return true;
                }
            }
        }
        if (tabIndex == TAB_TRIM) {
            showSaveDialog();
        } else if (tabIndex == TAB_GIF) {
            String fileName = "GIF_" + dateFormat.format(System.currentTimeMillis());
            dialogRename = new RenameFileDialog(getContext(), this, fileName, getString(R.string.save));
            dialogRename.setupViews();
        } else if (tabIndex == TAB_ADD_MUSIC) {
            String fileName = "VA_" + dateFormat.format(System.currentTimeMillis());
            dialogRename = new RenameFileDialog(getContext(), this, fileName, getString(R.string.save));
            dialogRename.setupViews();
        }
        // Runs after the dialog is opened, so the preview stops while a name is chosen.
        pausePlayback();
        return true;
    }

    /**
     * The second option of the save dialog: with keepOriginalResolution false, startSave
     * re-encodes the video through a scale filter instead of copying streams.
     */
    private void selectCustomResolution() {
        keepOriginalResolution = false;
        resolutionSpinner.setEnabled(true);
        mSlowImageView.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        mFastImageView.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        mResolutionTextView.setTextColor(getResources().getColor(R.color.white));
        mImageTriangle.setImageResource(R.drawable.iv_drop_select);
    }

    /**
     * True means a stream copy at the source size. showSaveDialog sets it back to true each time
     * it opens.
     */
    private boolean keepOriginalResolution = true;

    public boolean isKeepOriginalResolution() {
        return keepOriginalResolution;
    }

    private ImageView mImageTriangle;

    /**
     * The first option of the save dialog: it disables the spinner and moves it back to its first
     * entry.
     */
    private void selectOriginalVideo() {
        mResolutionTextView.setTextColor(getResources().getColor(R.color.white_80pc));
        mImageTriangle.setImageResource(R.drawable.iv_drop_not_select);
        resolutionSpinner.setSelection(0, false);
        mResolutionTextView.setText(widthVideo + "x" + heightVideo);
        mFastImageView.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        mSlowImageView.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        keepOriginalResolution = true;
        resolutionSpinner.setEnabled(false);
    }

    /**
     * Restores the width and height from the arguments, undoing any spinner pick left from an
     * earlier dialog.
     */
    private void readResolutionFromArguments() {
        String[] split = videoResolution.split("x");
        widthVideo = Integer.parseInt(split[0]);
        heightVideo = Integer.parseInt(split[1]);
    }

    /**
     * Builds the save dialog for the trim tab. Each open starts at the original size with the
     * spinner disabled until the second option is chosen.
     */
    private void showSaveDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_save, null);
        dialogVideoConverterBuilder = new AlertDialog.Builder(getContext());
        dialogVideoConverterBuilder.setView(dialogView);
        dialogVideoConverter = dialogVideoConverterBuilder.create();
        keepOriginalResolution = true;
        resolution = null;
        mNameEditText = dialogView.findViewById(R.id.edt_file_name);
        mNameEditText.setText("VC_" + dateFormat.format(System.currentTimeMillis()));
        mNameEditText.setTextColor(Color.WHITE);
        mNameEditText.setSelection(mNameEditText.getText().length());
        mFastImageView = dialogView.findViewById(R.id.iv_fast);
        mSlowImageView = dialogView.findViewById(R.id.iv_slow);
        resolutionSpinner = dialogView.findViewById(R.id.spinner);
        mFastTextView = dialogView.findViewById(R.id.tv_fast);
        mFastTextView.setText(getContext().getString(R.string.fast) + "(" + getContext().getString(R.string.recommend) + ")");
        mResolutionTextView = dialogView.findViewById(R.id.tv_preview_resolution);
        mImageTriangle = dialogView.findViewById(R.id.iv_dropdown);
        readResolutionFromArguments();
        mResolutionTextView.setText(widthVideo + "x" + heightVideo);
        mResolutionTextView.setTextColor(getResources().getColor(R.color.white_80pc));
        // The size list comes back as one space-separated string, and each entry must be in the
        // WIDTHxHEIGHT form parsed in onItemSelected.
        String[] resolutionArray = ResolutionUtil.getResolutions(heightVideo, widthVideo).split(" ");
        resolutionArrayAdapter = new SpinnerArrayAdapter(getContext(), R.layout.item_spinner, resolutionArray);
        resolutionArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner.setEnabled(false);
        resolutionSpinner.setAdapter(resolutionArrayAdapter);
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                Logger.log("xxxxxxxxxxxxxx");
                // Example: the entry "640x360" sets the width to 640 and the height to 360, and
                // resolution to "640:360" for the scale filter.
                String[] split = resolutionArray[pos].split("x");
                widthVideo = Integer.parseInt(split[0]);
                heightVideo = Integer.parseInt(split[1]);
                resolution = split[0] + ":" + split[1];
                selectedResolutionIndex = pos;
                mResolutionTextView.setText(split[0] + "x" + split[1]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);

        TextView tvShow = dialogView.findViewById(R.id.tv_show1);

        tvShow.setText(getString(R.string.stronger_video) + " " + getString(R.string.slower_convert));

        dialogView.findViewById(R.id.view_fast_convert).setOnClickListener(this::onFastConvertClicked);
        dialogView.findViewById(R.id.view_slow_convert).setOnClickListener(this::onSlowConvertClicked);
        dialogView.findViewById(R.id.tv_cancel).setOnClickListener(this::onCancelClicked);
        dialogView.findViewById(R.id.tv_ok).setOnClickListener(this::onOkClicked);
        dialogVideoConverter.show();
    }

    private void onFastConvertClicked(View view) {
        selectOriginalVideo();
    }

    private void onSlowConvertClicked(View view) {
        selectCustomResolution();
    }

    private void onCancelClicked(View view) {
        FileUtils.hideKeyboard(getActivity());
        dialogVideoConverter.dismiss();
    }

    /**
     * The dialog stays open on an empty or invalid name, so the user can correct it. Once
     * startSave is called it is dismissed, even when startSave stops early with a toast.
     */
    private void onOkClicked(View view) {
        String fileName = mNameEditText.getText().toString().trim();

        if (TextUtils.isEmpty(fileName)) {
            ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
            return;
        }

        if (FileUtils.isInvalidName(fileName)) {
            ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
            return;
        }

        startSave(fileName);
        dialogVideoConverter.dismiss();
    }

    /**
     * Pauses only the trim view and its controller; the music player is not touched here.
     */
    public void pausePlayback() {
        if (videoView != null && mControllerView != null) {
            videoView.pause();
            mControllerView.showPauseState();
        }
        // The position poll has nothing to stop once paused; play schedules it again.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Feeds the timeline the same file and routes handle drags to onTrimProgressChanged.
     */
    private void setupTimeline() {
        mTimelineView.reset();
        mTimelineView.setVideoPath(videoModel.getPath());
        mTimelineView.setOnProgressChangeListener((fromUser, positionMs) -> onTrimProgressChanged(fromUser, positionMs));
        if (action == 0) {
            // For the trim action, a length of zero or less counts as an unreadable file: a toast
            // is shown and "action_back_video_editor" is broadcast.
            if (mTimelineView.getVideoLength() <= 0) {
                Logger.log("xxxxxxxxxxxxxxxaaaaaaaaaa");
                ToastUtils.makeText(getContext(), getString(R.string.not_support_this_file), ToastUtils.LENGTH_SHORT_FLAG, 0).show();
                getContext().sendBroadcast(new Intent("action_back_video_editor"));
            }
        }
    }

    /**
     * Dragging a handle pauses playback and shows the frame at that position; needSeek makes the
     * next play restart from the left handle.
     */
    private void onTrimProgressChanged(boolean fromUser, long positionMs) {
        needSeek = true;
        if (videoView.isPlaying()) {
            videoView.pause();
            mControllerView.showPauseState();
        }
        videoView.seekTo((int) positionMs);
    }


    private void setupVideoView() {
        videoView.setVideoPath(videoModel.getPath());
        videoView.setMediaListener(new MyVideoView_Old.MediaListener() {
            @Override
            public void onMediaPlay() {
            }

            @Override
            public void onMediaProgress(long currentPosition) {
            }

            @Override
            public void onMediaPause() {
            }
        });
        videoView.setOnPreparedListener(this::onVideoPrepared);
        videoView.setOnErrorListener(TrimVideoFragment::onVideoError);
    }

    private void onVideoPrepared(MediaPlayer mp) {
        // The video is started and at once paused after preparing, with setHandleListener switched
        // off across that pair and back on after.
        videoView.setHandleListener(false);
        videoView.start();
        videoView.pause();
        videoView.setHandleListener(true);
    }

    /**
     * Returning true reports the error as handled under the MediaPlayer.OnErrorListener contract.
     */
    private static boolean onVideoError(MediaPlayer mp, int what, int extra) {
        return true;
    }

    @Override
    public void onDestroy() {
        // Undoes the no-resize keyboard mode set in initFromArguments and in the receiver.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Pairs with the registration in onCreate. Doing it here rather than in onDestroyView
        // keeps the receiver alive while the music picker covers this fragment.
        getContext().unregisterReceiver(actionReceiver);
        if (videoPlayer != null) {
            videoPlayer.p();
            videoPlayer.q();
            videoPlayer.r();
        }
        if (mediaPlayer != null) {
            // stop, reset and release free the native player; the field is not read after this.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onSeekFinished() {
        needSeek = false;
    }

    @Override
    public void onVideoPlay() {
        if (videoView != null && mControllerView != null) {
            // Example: left handle at 0.25 of a 40000 ms video starts playback at 10000 ms.
            if (needSeek == true) {
                Logger.log(" xxx              " + (int) (mTimelineView.getLeftProgress() * 100.0f * videoView.getDuration() / 100.0f));
                // Restart from the left trim handle
                videoView.seekTo((int) (mTimelineView.getLeftProgress() * 100.0f * videoView.getDuration() / 100.0f));
                videoView.start();
                mControllerView.showPlayState();
                needSeek = false;
            } else {
                Logger.log(" xxx endddd");
                videoView.start();
                mControllerView.showPlayState();
            }
        }
        // Scheduled on both branches, so every play gets a poll that stops at the right handle.
        schedulePlaybackStop();
    }

    @Override
    public void onVideoPause() {
        pausePlayback();
    }

    @Override
    public void onTimelineTouched() {
        // do nothing
    }

    @Override
    public void onPlaybackStopped() {
        // do nothing
    }

    @Override
    public void onTimeChanged(long currentTimeMs) {
        // do nothing
    }

    @Override
    public void onTimeStopped(long currentTimeMs) {
        // do nothing
    }

    @Override
    public void onTimelineReleased() {
        // do nothing
    }

    @Override
    public void onVideoTouched() {
        // do nothing
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onSubmit(String fileName, String filePath) {
        startSave(fileName);
        getContext().sendBroadcast(new Intent("close_keyboard"));
    }

    /**
     * Builds the output path and the ffmpeg arguments for the current tab, then runs them behind a
     * progress dialog.
     */
    private void startSave(String fileName) {
        isCancelled = false;
        // A folder saved under "local_save_file" wins; an empty value falls back to a folder on
        // external storage, which is created if missing.
        newFfmpegFile = AppPreferences.getInstance().get("local_save_file", String.class, "");
        if (TextUtils.isEmpty(newFfmpegFile)) {
            newFfmpegFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
        }
        if (!new File(newFfmpegFile).exists()) {
            new File(newFfmpegFile).mkdirs();
        }

        int startTime = 0, endTime;
        // Only trim and GIF use the handles; the music mix covers the whole video, so mDuration
        // keeps its last value in that case.
        if (tabIndex == TAB_TRIM || tabIndex == TAB_GIF) {
            float leftProgress = mTimelineView.getLeftProgress();
            startTime = Math.round(leftProgress * mTimelineView.getVideoLength() / 1000.0f);
            float rightProgress = mTimelineView.getRightProgress();
            endTime = Math.round(rightProgress * mTimelineView.getVideoLength() / 1000.0f);
            mDuration = endTime - startTime;
            if (mDuration < 1) {
                ToastUtils.makeText(getContext(), getString(R.string.time_fail), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
                return;
            }
        }
        // The GIF tab writes a .gif file; trim and music keep the extension of the source file.
        if (tabIndex != TAB_TRIM && tabIndex != TAB_ADD_MUSIC)
            newFfmpegFile = newFfmpegFile + fileName + ".gif";
        else
            newFfmpegFile = newFfmpegFile + fileName + FileUtils.getExtension(videoModel.getPath());
        File file = new File(newFfmpegFile);
        // An existing file is never overwritten: the user gets a toast and no command runs.
        if (file.exists()) {
            Toast.makeText(getContext(), getString(R.string.name_file_exist), Toast.LENGTH_SHORT).show();
            return;
        }

        String[] command;
        if (tabIndex == TAB_TRIM) {
            if (keepOriginalResolution) {
                // -ss before -i seeks the input, and -c copy copies the streams without
                // re-encoding, which makes this the fast option.
                command = new String[]{"-ss", "" + startTime, "-i", videoModel.getPath(), "-t", String.valueOf(mDuration), "-c", "copy", newFfmpegFile};
            } else {
                if (resolution == null) {
                    // Without a spinner pick, the scale uses the current width and height fields.
                    resolution = widthVideo + ":" + heightVideo;
                }
                command = new String[]{"-ss", "" + startTime, "-i", videoModel.getPath(), "-t", String.valueOf(mDuration), "-async", "-1", "-vf", "scale=" + resolution, "-preset", "ultrafast", newFfmpegFile};
            }
        } else {
            if (tabIndex == TAB_GIF) {
                // scale=480:-1 sets the width to 480 and derives the height from the aspect ratio;
                // -r 10 writes 10 frames per second.
                command = new String[]{"-ss", "" + startTime, "-t", "" + mDuration, "-y", "-i", videoModel.getPath(), "-vf", "scale=480:-1", "-r", "10", newFfmpegFile};
            } else {
                // Each input's audio is scaled by its slider volume, for example "volume=0.5",
                // then mixed; duration=first ends the mix with the video's audio. The video stream
                // is copied and the mixed audio is encoded as AAC.
                command = new String[]{"-i", videoModel.getPath(), "-i", audioPath, "-filter_complex", "[0:a]volume=" + volumeVideo + "[a0];[1:a]volume=" + volumeAudio + "[a1];[a0][a1]amix=inputs=2:duration=first[a]", "-map", "0:v", "-map", "[a]", "-c:v", "copy", "-c:a", "aac", newFfmpegFile};
            }
        }
        // The dialog must exist before the command starts, because onProgress writes into it.
        showProgressDialog();
        runFfmpegSave(command, newFfmpegFile, fileName, false);
    }

    /**
     * startSave passes false for isPreviewAudioCommand, so progress, the database entry and the
     * switch to StudioFragment all run.
     */
    private void runFfmpegSave(String[] command, String newFfmpegFile, String fileName, boolean isPreviewAudioCommand) {
        try {
            mFFmpeg.execute(command, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Logger.log("xxx starttttttttttttt");
                }

                @Override
                public void onProgress(String message) {
                    if (!isPreviewAudioCommand) {
                        // Cancelling is also checked on each progress line, so a process that
                        // outlived cancelFfmpeg is killed here.
                        if (isCancelled && mFFmpeg.isFFmpegCommandRunning()) {
                            mFFmpeg.killRunningProcesses();
                        }
                        Logger.log("xxx" + message);
                        float progress = 0;
                        try {
                            // For the music mix the model's duration in ms is turned into seconds.
                            // Example: "60000" gives 60, and a parsed value of 30 gives 0.5, or 50
                            // percent.
                            if (tabIndex == TAB_ADD_MUSIC) {
                                float parseProgress = FileUtils.parseProgress(message, Long.parseLong(videoModel.getDuration()));
                                progress = (int) parseProgress / (Float.parseFloat(videoModel.getDuration()) / 1000);
                            } else {
                                float parseProgress = FileUtils.parseProgress(message, mDuration);
                                // For trim and GIF the divisor is the span in seconds. Example: 9
                                // of 27 s gives 0.333, or 33 percent; the int cast drops
                                // fractional seconds first.
                                progress = (float) (int) parseProgress / mDuration;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int percent = (int) (progress * 100);
                        Logger.log("xxx     " + percent);
                        if (progressDialog != null && percent > 0)
                            progressDialog.setProgress(percent);
                    }
                }

                @Override
                public void onFailure(String message) {
                    Logger.log("Failed     " + message);
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    ToastUtils.makeText(getContext(), getString(R.string.can_not_create_file), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
                }

                @Override
                public void onFinish() {
                    Logger.log("aaaaaaaaaa");
                }

                @Override
                public void onSuccess(String message) {
                    if (isPreviewAudioCommand) {
                        Logger.log("naaaaaaaaaaa  " + message);
                        Logger.log(message);
                    } else {
                        // A cancelled run writes no database entry and does not leave this screen.
                        if (isCancelled) {
                            return;
                        }
                        if (tabIndex == TAB_TRIM || tabIndex == TAB_ADD_MUSIC) {
                            // The media scan lets the gallery find the new file. For a scaled
                            // trim, the stored size is the width and height picked in the spinner.
                            MediaScanner.scanVideo(getContext(), newFfmpegFile, fileName);
                            String resolution = null;
                            if (tabIndex == TAB_TRIM) {
                                resolution = keepOriginalResolution ? videoResolution : widthVideo + "x" + heightVideo;
                            } else resolution = videoResolution;
                            // The stored duration is read from the finished file and parsed as a
                            // long.
                            mDataBase.insert(fileName, newFfmpegFile, Long.parseLong(FileUtils.getMediaDuration(newFfmpegFile)), String.valueOf(new File(newFfmpegFile).length()), 0, resolution, "");
                        } else {
                            MediaScanner.scanGif(getContext(), newFfmpegFile, fileName);
                            mDataBase.insert(fileName, newFfmpegFile, 0L, String.valueOf(new File(newFfmpegFile).length()), 2, "", "");
                        }
                        ToastUtils.makeText(getContext(), getString(R.string.save_video_success), ToastUtils.LENGTH_SHORT_FLAG, 1).show();
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        progressDialog.setProgress(MAX_PERCENT);
                        progressDialog.dismiss();
                        Bundle bundle = new Bundle();
                        // StudioFragment receives 0 for a video result and 2 for a GIF under
                        // "open_fragment".
                        if (tabIndex == TAB_TRIM || tabIndex == TAB_ADD_MUSIC)
                            bundle.putInt("open_fragment", 0);
                        else
                            bundle.putInt("open_fragment", 2);
                        StudioFragment studioFragment = new StudioFragment();
                        studioFragment.setArguments(bundle);
                        replaceFragment(studioFragment);
                        ((MainActivity) getActivity()).showInterstitialAd(false);
                    }
                }
            });
        } catch (com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed with back; its Cancel button is the only way out before the
     * command ends, and it kills the command.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(R.string.progress_dialog_saving));
        progressDialog.setProgress(0);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                (dialog, which) -> onProgressCancel(dialog, which));
        progressDialog.show();
    }

    private void onProgressCancel(DialogInterface dialog, int which) {
        cancelFfmpeg();
    }

    // Stops the running command and removes the partly written output file
    private void cancelFfmpeg() {
        // The flag is set before the kill, so callbacks that still arrive see the run as
        // cancelled.
        isCancelled = true;
        if (mFFmpeg.isFFmpegCommandRunning()) {
            mFFmpeg.killRunningProcesses();
        }
        if (newFfmpegFile != null)
            new File(newFfmpegFile).delete();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onCancel() {
        // The rename dialog exists only after the GIF or music save path has opened it.
        if (dialogRename == null)
            return;
        dialogRename.dismissDialog();
        getContext().sendBroadcast(new Intent("close_keyboard"));
    }

    @Override
    public void onEmptyName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
    }

    @Override
    public void onInvalidName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), ToastUtils.LENGTH_SHORT_FLAG, 3).show();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekbar_music:
                volumeAudio = seekBarVolumeMusic.getProgress() / 100.0f;
                tv_music.setText(seekBarVolumeMusic.getProgress() + "%");
                // Before any music is picked only the stored volume and label change.
                if (mediaPlayer == null) {
                    return;
                }
                mediaPlayer.setVolume(volumeAudio, volumeAudio);
                break;

            case R.id.seekbar_volume:
                volumeVideo = seekBarVolumeVideo.getProgress() / 100.0f;
                tv_video.setText(seekBarVolumeVideo.getProgress() + "%");
                if (videoPlayer == null) {
                    return;
                }
                try {
                    videoPlayer.a(volumeVideo, volumeVideo);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        videoPlayer.o();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_choose_music:
                openMusicPicker();
                break;
        }
    }

    /**
     * Sets stopAudio so the music restarts from zero, then shows the picker with a back-stack
     * entry, so back returns here with this fragment's view rebuilt.
     */
    private void openMusicPicker() {
        stopAudio = true;
        if (videoPlayer != null && videoPlayer.m()) {
            videoPlayer.o();
        }
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.animation_left_to_right,
                        R.anim.animation_right_to_left,
                        R.anim.animation_left_to_right,
                        R.anim.animation_right_to_left)
                .replace(R.id.view_container, MusicPickerFragment.newInstance())
                .addToBackStack(null)
                .commit();

        ((MainActivity) getActivity()).showInterstitialAd(false);
    }


    /**
     * Runs the command from the "choose_music" broadcast. On success it rebuilds the music player
     * for audioPath; on failure it only closes the dialog.
     */
    private void runPreviewCommand(String[] commands) {
        try {
            mFFmpeg.execute(commands, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    musicProgressDialog.show();
                }

                @Override
                public void onProgress(String s) {
                }

                @Override
                public void onSuccess(String s) {
                    Logger.log("Successs  ad\u0111     " + s);
                    if (musicProgressDialog != null) {
                        musicProgressDialog.dismiss();
                    }
                    if (videoPlayer != null) {
                        videoPlayer.p();
                        videoPlayer.q();
                        if(!videoPlayer.l())
                            videoPlayer.e();

                    }
                    // Runs only after the command succeeds, so audioPath names a file that the
                    // command has finished with.
                    prepareAudioPlayer();
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onFailure(String s) {
                    Logger.log("Failed   " + s);
                    if (musicProgressDialog != null) {
                        musicProgressDialog.dismiss();
                    }
                }
            });
        } catch (com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases any earlier music player and makes a new one on audioPath. prepare is called later
     * from the video player's callback.
     */
    private void prepareAudioPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.log(" prepare  media  ");
        if (!isPaused()) {
            videoPlayer.n();
        } else {
            videoPlayer.n();
            videoPlayer.o();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Pausing rather than stopping keeps the player prepared, so a later seekTo and start
        // still work.
        mp.pause();
    }

}
