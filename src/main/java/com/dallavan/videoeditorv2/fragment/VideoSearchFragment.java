/*
 * Shows a searchable list of videos passed in through the "list_video" argument. Each change to
 * the query text filters that list by name with FileUtils.filterByName and hands the result to the
 * adapter. Tapping a row broadcasts the chosen model as "update_choose_video" and pops the
 * fragment. The list the adapter shows is the full list until the first filter and the latest
 * result after that.
 */
package com.dallavan.videoeditorv2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.dallavan.videoeditorv2.adapter.VideoAdapter;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.editor.video.vishimi.std.R;

import java.util.ArrayList;
import java.util.List;

public class VideoSearchFragment extends BaseFragment implements VideoAdapter.OnVideoActionListener {

    /**
     * The bundle must contain a parcelable ArrayList under "list_video", because setupViews reads
     * it without checking.
     */
    public static VideoSearchFragment newInstance(Bundle bundle) {
        VideoSearchFragment searchFragment = new VideoSearchFragment();
        searchFragment.setArguments(bundle);
        return searchFragment;
    }

    private SearchView mSearchView;
    private RecyclerView mRvVideo;
    /**
     * Latest filter result. Empty means either no search yet or a query that matched nothing.
     */
    private List<VideoModel> mVideoResult = new ArrayList<>();
    private List<VideoModel> mVideo = new ArrayList<>();
    private VideoAdapter mVideoAdapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_search;
    }

    @Override
    public void setupViews() {
        // Clearing first keeps a repeated setupViews from duplicating the videos.
        mVideo.clear();
        mVideo.addAll(getArguments().getParcelableArrayList("list_video"));
        // setup video adapter
        mVideoAdapter = new VideoAdapter(mVideo, this, getContext(), false);

        // setup video list
        mRvVideo = findView(R.id.rv_audio);
        mRvVideo.setHasFixedSize(true);
        mRvVideo.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvVideo.setAdapter(mVideoAdapter);

        Toolbar toolbar = findView(R.id.toolbar);
        toolbar.setTitle(R.string.select_file);
        // Clears existing items before inflating menu_search, so the search item is not added
        // twice.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_search);
        setupSearch(toolbar);
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> onBackClicked(view));
    }

    private void onBackClicked(View view) {
        getFragmentManager().popBackStack();
    }

    private void closeScreen() {
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
        getFragmentManager().popBackStack();
    }

    // expand the search view and filter the list whenever the query text changes
    private void setupSearch(Toolbar toolbar) {
        MenuItem item = toolbar.getMenu().findItem(R.id.item_search);
        mSearchView = (SearchView) item.getActionView();
        // The unlimited width lets the search field fill the toolbar, and onActionViewExpanded
        // opens it at once, without a tap on the icon.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.onActionViewExpanded();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Filtering already happens on each keystroke, so submitting only marks the event
                // as handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filterVideos(s);
                return true;
            }
        });


    }

    private void filterVideos(String s) {
        mVideoResult = FileUtils.filterByName(mVideo, s);
        mVideoAdapter.setVideos(mVideoResult);
    }

    @Override
    public void onItemClick(int position) {
        VideoModel model;
        // An empty result list is read as "no filter applied", so the position indexes the full
        // list. Otherwise it indexes the filtered list the adapter was given.
        if(mVideoResult.size()==0) {
            model = mVideo.get(position);
        } else {
            model = mVideoResult.get(position);
        }
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
        getContext().sendBroadcast( new Intent("update_choose_video").putExtra("model",model.toExtra()));
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Returns false, so long presses are not consumed.
        return false;
    }

    @Override
    public void onMoreClick(int position) {

    }

    @Override
    public void onDestroy() {
        // Drops focus from the search field before the fragment is torn down.
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
        super.onDestroy();
    }
}
