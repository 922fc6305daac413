/*
 * Lets the user pick videos from the device in a two-pane multi-select view, then opens a merge
 * screen with the picks and their summed duration. setupViews creates the builder, setupList fills
 * the gallery and selected adapters, and only then is the selector built; the adapters' tap
 * callbacks go through selectItem and deselectItem to that selector. A broadcast receiver,
 * registered in setupViews and unregistered in onDestroy, moves a gallery video with a matching id
 * into the selected adapter. The search item opens a search screen with the device videos minus
 * the current selection.
 */
package com.dallavan.videoeditorv2.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dallavan.videoeditorv2.adapter.GalleryAdapter;
import com.dallavan.videoeditorv2.adapter.GallerySelectAdapter;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.utils.FileUtils;
import com.dallavan.videoeditorv2.utils.toast.ToastUtils;
import com.editor.video.vishimi.std.R;
import com.yalantis.multiselection.lib.MultiSelect;
import com.yalantis.multiselection.lib.MultiSelectBuilder;

import java.util.ArrayList;
import java.util.List;

public class VideoSelectFragment extends BaseFragment{

    /**
     * Snapshot of the selector's picks, refreshed only by updateSelectedItems and the search
     * branch, so it can lag behind the selector between those calls.
     */
    private List<VideoModel> selectedVideos=new ArrayList<>();
    /**
     * Loaded once in setupList; its size decides whether the empty message or the two-pane view is
     * shown.
     */
    private List<VideoModel> videos=new ArrayList<>();
    private GalleryAdapter videoAdapter;
    private GallerySelectAdapter selectedAdapter;
    /**
     * Built in setupViews after both adapters are attached; selectItem and deselectItem
     * dereference it, so adapter callbacks must not fire before setupViews finishes.
     */
    private MultiSelect<VideoModel> selector;
    private TextView emptyView;
    private View detailsContainer;
    // Moves a video chosen elsewhere (e.g. from search) from the gallery list into the selection
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "update_choose_video":
                        Bundle extras = intent.getExtras();
                        // The "model" extra is compared by equals against each gallery item's id,
                        // so the sender must put the id string under that key.
                        String id = extras.getString("model");
                        for (int i = 0; i < videoAdapter.getItems().size(); i++) {
                            if (videoAdapter.getItems().get(i).getId().equals(id)) {
                                VideoModel model = videoAdapter.getItemAt(i);
                                // The item leaves the gallery adapter and goes straight into the
                                // selected adapter with false, rather than through
                                // selector.select.
                                videoAdapter.removeItemAt(i);
                                selectedAdapter.add(model,false);
                            }
                        }
                        break;

                }
            }
        }
    };

    public VideoSelectFragment() {
    }
    public static VideoSelectFragment newInstance() {

        // The bundle is empty; nothing here reads arguments back.
        Bundle args = new Bundle();

        VideoSelectFragment fragment = new VideoSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initToolbar() {
        super.initToolbar();

        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(this::onNavigationClick);
        getToolbar().setTitle(getString(com.editor.video.vishimi.std.R.string.select_file));
        // Clearing first keeps a repeated initToolbar call from adding the menu items twice.
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_select);
        getToolbar().setOnMenuItemClickListener(this::onMenuItemClick);
    }
    private void onNavigationClick(View view) {
        // Back pops this screen's transaction off the fragment manager's back stack.
        getFragmentManager().popBackStack();
    }
    private boolean onMenuItemClick(MenuItem item) {
        Bundle arg=new Bundle();
        switch (item.getItemId()) {
            case com.editor.video.vishimi.std.R.id.action_select_file:
                // Refreshes the snapshot so the count check and the bundle use the selector's
                // current picks.
                updateSelectedItems();
                // With zero or one selected video only a short toast appears and no merge screen
                // opens.
                if (selectedVideos.size()<2){
                    ToastUtils.makeText(getContext(), getString(com.editor.video.vishimi.std.R.string.you_need_to_have), ToastUtils.LENGTH_SHORT_FLAG, 0).show();
                }else {
                    long timeMerge=0L;
                    for(VideoModel model : selectedVideos){
                        // Durations are strings parsed as longs; for example "3000" and "4500"
                        // give timeMerge 7500, sent as duration_video_merger.
                        timeMerge=timeMerge+Long.parseLong(model.getDuration());
                    }
                    arg.putParcelableArrayList("list_video", (ArrayList<? extends Parcelable>) selectedVideos);
                    arg.putLong("duration_video_merger",timeMerge);
                    // The merge screen is added on top and pushed to the back stack, so back
                    // returns here with this view and its selection still in place.
                    getFragmentManager().beginTransaction()
                            .add(com.editor.video.vishimi.std.R.id.view_container,MergeFragment.newInstance(arg))
                            .addToBackStack(null)
                            .commit();
                }
                break;
            case com.editor.video.vishimi.std.R.id.item_search:
                // Loads the device video list with the same arguments setupList uses.
                List<VideoModel> listSearchVideos = FileUtils.getVideoList(getContext(),0,null,true);
                // Exclude videos that are already selected from the search list
                if(selector.getSelectedItems().size() > 0){
                    selectedVideos = selector.getSelectedItems();
                    for(VideoModel model:selectedVideos){
                        for(VideoModel videoModel:listSearchVideos){
                            if(model.getId().equals(videoModel.getId())){
                                // Breaking right after remove stops iterating the list just
                                // changed; each selected id is matched at most once.
                                listSearchVideos.remove(videoModel);
                                break;
                            }
                        }
                    }
                }
                Bundle bundle=new Bundle();
                bundle.putParcelableArrayList("list_video", (ArrayList<? extends Parcelable>) listSearchVideos);
                // Uses the activity's fragment manager, with slide animations for enter, exit,
                // pop-enter and pop-exit.
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(com.editor.video.vishimi.std.R.anim.animation_left_to_right, com.editor.video.vishimi.std.R.anim.animation_right_to_left,
                        com.editor.video.vishimi.std.R.anim.animation_left_to_right, com.editor.video.vishimi.std.R.anim.animation_right_to_left)
                        .add(com.editor.video.vishimi.std.R.id.view_container, VideoSearchFragment.newInstance(bundle))
                        .addToBackStack(null)
                        .commit();
                break;

        }
        return true;
    }

    public boolean updateSelectedItems() {
        // Copies the selector's current selection; the return value is always false.
        selectedVideos = selector.getSelectedItems();
        return false;
    }



    private void setupList(MultiSelectBuilder<VideoModel> builder) {
        videos = FileUtils.getVideoList(getContext(),0,null,true);
        videoAdapter = new GalleryAdapter(getContext(),this::selectItem);
        selectedAdapter = new GallerySelectAdapter(getContext(),this::deselectItem);
        // Only the gallery adapter is filled; the selected adapter starts empty.
        videoAdapter.addAll(videos);

        builder.withLeftAdapter(videoAdapter).withRightAdapter(selectedAdapter);
        // With no videos the empty message shows and the two-pane container is hidden.
        if (videos.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            detailsContainer.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            detailsContainer.setVisibility(View.VISIBLE);
        }
    }

    private void selectItem(int position) {
        selector.select(position);
    }

    private void deselectItem(int position) {
        selector.deselect(position);
    }

    @Override
    protected int getLayoutResId() {
        return com.editor.video.vishimi.std.R.layout.fragment_details_select_folder;
    }

    @Override
    public void setupViews() {
        emptyView = findView(com.editor.video.vishimi.std.R.id.tv_no_audio);
        detailsContainer=findView(com.editor.video.vishimi.std.R.id.viewDetailsSelectFolder);
        // Mounted on the same container that setupList shows or hides, with a sidebar width of 62.
        MultiSelectBuilder builder = new MultiSelectBuilder<>(VideoModel.class)
                .withContext(getActivity())
                .mountOn(findView(com.editor.video.vishimi.std.R.id.viewDetailsSelectFolder))
                .withSidebarWidth(62);
        // Must run before build so both adapters are attached to the builder.
        setupList(builder);
        selector = builder.build();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_choose_video");
        // Registration is paired with the unregister call in onDestroy.
        getContext().registerReceiver(updateReceiver, intentFilter);

    }


    @Override
    public void onDestroy() {
        getContext().unregisterReceiver(updateReceiver);
        super.onDestroy();
    }
}
