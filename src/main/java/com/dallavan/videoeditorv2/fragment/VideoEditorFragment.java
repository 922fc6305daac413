/*
 * Hosts the editor's pager of pages and a tab layout, both built in setupPager from the argument
 * bundle (the parcelable video model and the resolution string). Selecting a tab rewrites the
 * toolbar that all pages share. Trim and GIF pages clear the menu, set a title and pause their
 * playback. The music page gets a save item that calls that page's save. Leaving a tab broadcasts
 * "action_pause_video". A receiver registered in setupViews and unregistered in onDestroy pops
 * this fragment when "action_back_video_editor" arrives.
 */
package com.dallavan.videoeditorv2.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;

import com.dallavan.videoeditorv2.utils.Logger;
import com.dallavan.videoeditorv2.adapter.EditorPagerAdapter;
import com.dallavan.videoeditorv2.custom.CustomViewPager;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.editor.video.vishimi.std.R;

public class VideoEditorFragment extends BaseFragment {
    /**
     * Positions in both the pager and the tab layout; the icons below are set by these indexes, so
     * the adapter's page order decides which page gets which icon.
     */
    public static final int TAB_EDIT = 0;
    public static final int TAB_GIF = 1;
    public static final int TAB_MUSIC = 2;
    public static final int TAB_EXTRA = 3;

    private EditorPagerAdapter adapter;
    private CustomViewPager viewPager;
    private SearchView searchView;
    private VideoModel videoModel;
    private MenuItem[] menuItems;
    private int selectedTab = TAB_EDIT;
    private int initialTab = TAB_EDIT;


    private BroadcastReceiver backReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "action_back_video_editor":
                    // Pops the top entry of this fragment's back stack, which closes the editor
                    // when any component sends this broadcast.
                    getFragmentManager().popBackStack();

                    break;
            }
        }
    };


    private void setupPager() {
        Logger.log("xxx " + getArguments().getString("video_resolution"));

        // Falls back to TAB_EDIT when the bundle has no "open_fragment" entry.
        initialTab = getArguments().getInt("open_fragment", TAB_EDIT);
        videoModel = getArguments().getParcelable("video_model");
        // The adapter receives the video model and the resolution string, so every page is built
        // for the same video.
        adapter = new EditorPagerAdapter(getChildFragmentManager(), videoModel, getArguments().getString("video_resolution"));
        viewPager = findView(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // Paging is switched off on the custom pager, so page changes are meant to come from the
        // tab layout and its listener.
        viewPager.setPagingEnabled(false);

        TabLayout tabLayout = findView(R.id.tabLayout);
        // setupWithViewPager makes one tab per adapter page, so the getTabAt calls below expect at
        // least three pages; TAB_EXTRA gets no icon here.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(TAB_EDIT).setIcon(R.drawable.ic_cut);
        tabLayout.getTabAt(TAB_GIF).setIcon(R.drawable.ic_gift);
        tabLayout.getTabAt(TAB_MUSIC).setIcon(R.drawable.ic_msic);
        // With a limit of 2, pages up to two positions away from the current one are kept alive,
        // which covers all three icon tabs from any of them.
        viewPager.setOffscreenPageLimit(2);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Gets the page fragment at the selected position from the adapter, so the toolbar
                // is set up for that page.
                Fragment fragment = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, tab.getPosition());

                // The second test keeps a MusicFragment out of this branch even if it is also a
                // TrimVideoFragment, so it falls through to the music case.
                if (fragment instanceof TrimVideoFragment && !(fragment instanceof MusicFragment)) {
                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.video_editor));
                    ((TrimVideoFragment) fragment).pausePlayback();
                } else if (fragment instanceof TrimGifFragment) {
                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.convert_to_gif));
                    ((TrimGifFragment) fragment).pausePlayback();
                } else {
                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.add_music));
                    getToolbar().inflateMenu(R.menu.menu_save);
                    // Every page that is neither a trim page nor a GIF page must be a
                    // MusicFragment for this cast to succeed.
                    MusicFragment musicFragment = (MusicFragment) fragment;
                    // prepare runs on every selection of the music tab, before the save item is
                    // wired to this page.
                    musicFragment.prepare();
                    getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(item -> {
                        musicFragment.save();
                        return true;
                    });
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Broadcast on leaving any tab so that whichever page is playing can pause itself.
                getContext().sendBroadcast(new Intent("action_pause_video"));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void setupViews() {

        setupPager();
        // The receiver is registered after the pager is built and stays registered until
        // onDestroy, not onDestroyView.
        registerBackReceiver();
    }

    private void registerBackReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_back_video_editor");
        getContext().registerReceiver(backReceiver, intentFilter);
    }


    @Override
    public void initToolbar() {
        super.initToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener((view) -> {
            navigateBack(view);
        });
        // Back from the music picker the toolbar is set up again: the music page keeps its save item
        if (viewPager != null && viewPager.getCurrentItem() == TAB_MUSIC) {
            getToolbar().inflateMenu(R.menu.menu_save);
            // Gets the music page from the adapter so that the restored save item saves the same
            // page the user is on.
            MusicFragment musicFragment = (MusicFragment) adapter.instantiateItem(viewPager, TAB_MUSIC);
            getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(item -> {
                musicFragment.save();
                return true;
            });
        }
    }

    private void navigateBack(View view) {
        getFragmentManager().popBackStack();
    }

    public static VideoEditorFragment newInstance(Bundle bundle) {
        VideoEditorFragment videoEditorFragment = new VideoEditorFragment();
        videoEditorFragment.setArguments(bundle);
        return videoEditorFragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_video_editor;
    }

    @Override
    public void onDestroy() {
        // Pairs with registerBackReceiver in setupViews; the receiver stays active across view
        // recreation until the fragment itself is destroyed.
        getContext().unregisterReceiver(backReceiver);
        super.onDestroy();
    }
}
