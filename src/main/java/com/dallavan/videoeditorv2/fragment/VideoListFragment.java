/*
 * Lists device videos for one of the three home actions and sends the picked video on to the
 * matching screen. setupViews registers a receiver for "close_keyboard", sets up the RecyclerView
 * over the videos list, reads the saved sort order and starts loadVideos, which fetches the list
 * on an AsyncTask and fills allVideos and videos. initToolbar reads the action from the "actrion"
 * argument, titles the toolbar, and hooks up the search box, which filters allVideos by name into
 * videos, and the four sort items, which save the order and reload. A click opens SpeedFragment or
 * VideoToMp3Fragment directly; for the editor it first runs FFmpeg on the file and reads
 * resolution and duration from its output before opening TrimVideoFragment.
 */
package com.dallavan.videoeditorv2.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.adapter.VideoAdapter;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.utils.AppPreferences;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.utils.Logger;
import com.dallavan.videoeditorv2.utils.toast.ToastUtils;
import com.editor.video.vishimi.std.R;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends BaseFragment implements VideoAdapter.OnVideoActionListener {

    /**
     * videos is what the adapter shows and may be a filtered subset, while allVideos keeps the
     * full result of the last load, so each new query filters from the full list rather than from
     * the previous result.
     */
    private List<VideoModel> videos = new ArrayList<>();
    private List<VideoModel> allVideos = new ArrayList<>();
    private boolean isFirstLoad = true;
    private VideoAdapter videoAdapter;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private int action = 0;
    /**
     * Index into sortMenuItems: 0 A–Z, 1 Z–A, 2 date ascending, 3 date descending; the default 3
     * matches the fallback used when no preference is saved.
     */
    private int sortOrder = 3;
    private MenuItem[] sortMenuItems;
    private ProgressBar progressBar;
    private SearchView searchView;
    private BroadcastReceiver keyboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if ("close_keyboard".equals(intent.getAction())) {
                    // searchView is null until initToolbar runs, hence the check.
                    if (searchView != null) {
                        searchView.clearFocus();
                    }
                }
            }
        }
    };

    private com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg;
    private String[] titles;
    private String resolution;
    /**
     * Holds the clicked row so the asynchronous FFmpeg callback can look up the same video after
     * the click has returned.
     */
    int selectedPosition = 0;

    public static VideoListFragment newInstance(Bundle args) {
        VideoListFragment fragment = new VideoListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupViews() {
        // Registered here and unregistered in onDestroy, so the receiver spans the fragment's
        // whole life.
        getContext().registerReceiver(keyboardReceiver, new IntentFilter("close_keyboard"));
        ffmpeg = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(getContext());
        videos = new ArrayList<>();
        // The adapter holds this same list object; loadVideos refills it in place and then
        // notifies, while filterVideos hands the adapter a new list through setVideos.
        videoAdapter = new VideoAdapter(videos, this, getContext(), false);
        progressBar = findView(R.id.progressbar);
        emptyView = findView(R.id.tv_no_video);
        recyclerView = findView(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(videoAdapter);
        // The background task reads sortOrder at once, so the remembered order is read first
        sortOrder = AppPreferences.getInstance().get("choose_sort_order", Integer.class, Integer.valueOf(3)).intValue();
        loadVideos();
    }

    private void filterVideos(String q) {
        try {
            // Any exception from filtering or from updating the adapter is only printed, leaving
            // the previous rows on screen.
            videos = FileUtils.filterByName(allVideos, q);
            videoAdapter.setVideos(videos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered, so the catch keeps onDestroy reaching super.onDestroy.
            getContext().unregisterReceiver(keyboardReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        sortOrder = AppPreferences.getInstance().get("choose_sort_order", Integer.class, Integer.valueOf(3)).intValue();
        // The action must be 0, 1 or 2 because it indexes the three titles below; any other value
        // throws ArrayIndexOutOfBoundsException.
        action = getArguments().getInt("actrion", 0);
        Logger.log("actionnnnnnnnnn " + action);
        String[] titles = new String[] {
                getString(R.string.video_editor),
                getString(R.string.speed),
                getString(R.string.video_to_mp3),
        };
        getToolbar().setTitle(titles[action]);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> onBackClick(v));
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_video_list);
        setupSearch(getToolbar());
        setupSortMenu();
    }

    private void onBackClick(View v) {
        FileUtils.hideKeyboard(getActivity());
        getFragmentManager().popBackStack();
    }

    private void setupSearch(Toolbar toolbar) {
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.item_search);
        // The action view is the support SearchView declared for item_search; each text change
        // refilters, and submit only consumes the event.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                filterVideos(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });
    }

    private void setupSortMenu() {
        int sortOrder = AppPreferences.getInstance().get("choose_sort_order", Integer.class, Integer.valueOf(3)).intValue();
        // Group 0 is made exclusive-checkable, so checking one sort item unchecks the others.
        getToolbar().getMenu().setGroupCheckable(0, true, true);
        MenuItem sortAZ = getToolbar().getMenu().findItem(R.id.item_a_z);
        MenuItem sortDateAsc = getToolbar().getMenu().findItem(R.id.item_date_ascending);
        MenuItem sortDateDesc = getToolbar().getMenu().findItem(R.id.item_date_descending);
        MenuItem sortZA = getToolbar().getMenu().findItem(R.id.item_z_a);
        // The array order must follow the sortOrder codes: a saved 2, for example, checks date
        // ascending.
        sortMenuItems = new MenuItem[] {
                sortAZ, sortZA, sortDateAsc, sortDateDesc
        };
        sortMenuItems[sortOrder].setChecked(true);
        sortAZ.setOnMenuItemClickListener(item -> onSortAzClick(item));
        sortZA.setOnMenuItemClickListener(item -> onSortZaClick(item));
        sortDateAsc.setOnMenuItemClickListener(item -> onSortDateAscClick(item));
        sortDateDesc.setOnMenuItemClickListener(item -> onSortDateDescClick(item));
    }

    private boolean onSortAzClick(MenuItem item) {
        return applySort(0, item);
    }

    private boolean onSortZaClick(MenuItem item) {
        return applySort(1, item);
    }

    private boolean onSortDateAscClick(MenuItem item) {
        return applySort(2, item);
    }

    private boolean onSortDateDescClick(MenuItem item) {
        return applySort(3, item);
    }

    /**
     * Sets the field before loadVideos because the background task reads sortOrder when it runs.
     * The choice is then saved under "choose_sort_order", so setupViews and initToolbar restore it
     * next time.
     */
    private boolean applySort(int sortOrder, @NonNull MenuItem item) {
        this.sortOrder = sortOrder;
        progressBar.setVisibility(View.VISIBLE);
        loadVideos();
        item.setChecked(true);
        AppPreferences.getInstance().put("choose_sort_order", Integer.valueOf(sortOrder));
        return true;
    }

    private void updateEmptyView() {
        if (videos.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The background thread only reads the videos; onPostExecute, on the main thread, refills
     * allVideos and videos in place and updates the views. A reload shows every video again,
     * dropping any active search filter.
     */
    private void loadVideos() {
        progressBar.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, List<VideoModel>>() {
            @Override
            protected List<VideoModel> doInBackground(Void... args) {
                // Each loadVideos call starts a new task; if two overlap, whichever finishes last
                // decides the list shown.
                return FileUtils.getVideoList(getContext(), sortOrder, "/BsVideoEditor/Speed", true);
            }

            @Override
            protected void onPostExecute(List<VideoModel> loaded) {
                super.onPostExecute(loaded);
                allVideos.clear();
                allVideos.addAll(loaded);
                videos.clear();
                videos.addAll(allVideos);
                progressBar.setVisibility(View.GONE);
                updateEmptyView();
                videoAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_list_video;
    }

    @Override
    public void onItemClick(int position) {
        if (searchView != null) {
            searchView.clearFocus();
        }
        selectedPosition = position;
        // Speed refuses any path that contains ".avi" anywhere, such as "/sdcard/clip.avi"; the
        // other actions accept such files.
        if (action == HomeFragment.ACTION_SPEED && videos.get(position).getPath().contains(".avi")) {
            ToastUtils.makeText(getContext(), getString(R.string.not_support_this_file), ToastUtils.LENGTH_SHORT_FLAG,
                    0).show();
            return;
        }
        openItemAction(action, position);

        ((MainActivity) getActivity()).showInterstitialAd(false);
    }


    /**
     * The command gives only an input file, and the file details are read from the text handed to
     * onFailure. A non-empty resolution, together with the duration, opens TrimVideoFragment;
     * otherwise a not-supported toast is shown.
     */
    private void runFfmpegCommand(String[] command) {
        try {
            // FFmpegCommandAlreadyRunningException is thrown while another command is still
            // running, and the click then ends with only a printed trace.
            ffmpeg.execute(command, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Logger.log("Failed     " + s);
                    resolution = FileUtils.getResolution(s);
                    String time = FileUtils.getDuration(s);
                    if (resolution.length() != 0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("actrion", action);
                        // Uses selectedPosition rather than a captured index, so it names the row
                        // clicked most recently when the callback fires.
                        bundle.putString("path_video", videos.get(selectedPosition).getPath());
                        bundle.putParcelable("video_model", videos.get(selectedPosition));
                        // substring(2) drops the first two characters of what
                        // FileUtils.getResolution returned; the length check above excludes only
                        // the empty value.
                        bundle.putString("video_resolution", resolution.substring(2));
                        bundle.putString("video_scope", time);
                        addFragment(TrimVideoFragment.newInstance(bundle));
                    } else {
                        ToastUtils.makeText(getContext(), getString(R.string.not_support_this_file), ToastUtils.LENGTH_SHORT_FLAG,
                                0).show();
                    }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(String s) {

                }

                @Override
                public void onProgress(String s) {

                }

                @Override
                public void onFinish() {
                    Logger.log("aaaaaaaaaa");
                }
            });
        } catch (com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException exception) {
            exception.printStackTrace();
        }
    }

    private void openItemAction(int action, int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("actrion", action);
        bundle.putString("path_video", videos.get(position).getPath());
        bundle.putParcelable("video_model", videos.get(position));
        // Only the editor action takes the asynchronous FFmpeg path, the other two use the bundle
        // built above, and any other action value does nothing.
        switch (action) {
            case HomeFragment.ACTION_SPEED:
                addFragment(SpeedFragment.newInstance(bundle));
                break;
            case HomeFragment.ACTION_VIDEO_EDITOR:
                runFfmpegCommand(new String[] {"-i", videos.get(position).getPath()});
                break;
            case HomeFragment.ACTION_MP3_CONVERT:
                addFragment(VideoToMp3Fragment.newInstance(bundle));
                break;
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        return false;
    }


    @Override
    public void onMoreClick(int position) {

    }
}
