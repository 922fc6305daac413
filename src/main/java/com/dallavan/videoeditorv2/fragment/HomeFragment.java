/*
 * Home menu of the app: setupViews wires six image buttons to navigation and creates an
 * InterstitialAdManager, and initToolbar adds an ads item and a settings item. The video editor,
 * speed and MP3 buttons add a VideoListFragment over this one, passing one of the ACTION_
 * constants under the "actrion" key. My Studio replaces this fragment with StudioFragment, Merger
 * and Settings open other fragments, and More Apps shows a dialog. Most of these paths end by
 * asking MainActivity to show an interstitial ad with true.
 */
package com.dallavan.videoeditorv2.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dallavan.core.BannerAdBuilder;
import com.dallavan.core.DialogHelper;
import com.dallavan.core.InterstitialAdManager;
import com.dallavan.videoeditorv2.activity.MainActivity;
import com.editor.video.vishimi.std.R;

public class HomeFragment extends BaseFragment {
    /**
     * These values index the toolbar titles array in VideoListFragment and pick the branch in its
     * openItemAction, so they must stay 0, 1 and 2 in this order.
     */
    public static final int ACTION_VIDEO_EDITOR = 0;
    public static final int ACTION_SPEED = 1;
    public static final int ACTION_MP3_CONVERT = 2;
    private ImageView imageView;
    private InterstitialAdManager adController;
    private FrameLayout adContainer;
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                return;
            }
        }
    };

    @Override
    public void setupViews() {
        adContainer = findView(R.id.fl_ad_banner);
        // adController stays null until setupViews runs, which is why showAd checks it before each
        // show.
        adController = new InterstitialAdManager(getContext());
        bindClickListeners();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getToolbar().setTitle(R.string.video_editor);
        getToolbar().inflateMenu(R.menu.menu_home);
        getToolbar().findViewById(R.id.item_ads).setOnClickListener(v -> openAds(v));
        getToolbar().findViewById(R.id.item_setting).setOnClickListener(v -> openSettings(v));
    }

    /**
     * Relies on the host being MainActivity; the cast throws ClassCastException under any other
     * activity.
     */
    private void openAds(View view) {
        ((MainActivity) getActivity()).showInterstitialAd(true);
    }

    private void openSettings(View v) {
        openFragment(SettingsFragment.newInstance());
        ((MainActivity) getActivity()).showInterstitialAd(true);
    }

    public static HomeFragment newInstance() {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_home;
    }

    /**
     * With true the ad is shown whenever the manager exists. With false it depends on whether the
     * current millisecond count is even: a call at ...1234 ms shows it and a call at ...1235 ms
     * does not.
     */
    public void showAd(boolean val) {
        if (val) {
            if (adController != null) {
                adController.show();
            }
        } else {
            // shows the ad on roughly half of the calls
            if (System.currentTimeMillis() % 2 == 0) {
                if (adController != null) {
                    adController.show();
                }
            }
        }
    }


    /**
     * Places the banner into the same fl_ad_banner frame that setupViews keeps as adContainer,
     * whose background setBackground colours.
     */
    private void loadBannerAd() {
        FrameLayout adBanner = findView(R.id.fl_ad_banner);
        new BannerAdBuilder(getContext(), adBanner)
                .setAdSize(com.google.android.gms.ads.d.c)
                .setAdUnitId(getString(R.string.admod_banner_id))
                .build();
    }

    public void setBackground(int color) {
        // adContainer is set in setupViews, so calling this before the views are set up throws
        // NullPointerException.
        adContainer.setBackgroundColor(color);
    }

    private void bindClickListeners() {
        findView(R.id.iv_video_editor).setOnClickListener(this::onVideoEditorClick);
        findView(R.id.iv_my_studio).setOnClickListener(this::onMyStudioClick);
        findView(R.id.iv_speed).setOnClickListener(this::onSpeedClick);
        findView(R.id.iv_merger).setOnClickListener(this::onMergerClick);
        findView(R.id.iv_more_app).setOnClickListener(this::onMoreAppClick);
        findView(R.id.iv_mp3_convert).setOnClickListener(this::onMp3Click);
    }

    private void onVideoEditorClick(View view) {
        openActionFragment(ACTION_VIDEO_EDITOR);
    }

    private void onMyStudioClick(View view) {
        // The 0 passed here goes into the new fragment's arguments as "open_fragment", and
        // replaceFragment overwrites any arguments that newInstance set.
        replaceFragment(StudioFragment.newInstance(), 0, true);
    }

    private void onSpeedClick(View view) {
        openActionFragment(ACTION_SPEED);
    }

    private void onMergerClick(View view) {
        openMerger();
    }

    private void onMoreAppClick(View view) {
        DialogHelper.showMoreAppsDialog(getFragmentManager());
    }

    private void onMp3Click(View view) {
        openActionFragment(ACTION_MP3_CONVERT);
    }

    private void openMerger() {
        openFragment(VideoSelectFragment.newInstance());
        ((MainActivity) getActivity()).showInterstitialAd(true);
    }


    /**
     * addVideoListFragment builds the bundle the list fragment actually receives, with the action
     * under the "actrion" key that VideoListFragment reads.
     */
    private void openActionFragment(int action) {
        Bundle bundle = new Bundle();
        bundle.putInt("actrion", action);
        addVideoListFragment(action, true);
    }

    /**
     * Uses replace, so this fragment's view is torn down until back pops the transaction.
     */
    private void replaceFragment(BaseFragment fragment, int openFragment, boolean isIntAd) {
        Bundle bundle = new Bundle();
        bundle.putInt("open_fragment", openFragment);
        fragment.setArguments(bundle);
        // The four animations are enter, exit, pop-enter and pop-exit, so going back plays the
        // same pair again.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.animation_left_to_right, R.anim.animation_right_to_left, R.anim.animation_left_to_right,
                        R.anim.animation_right_to_left)
                .replace(R.id.view_container, fragment)
                .addToBackStack(null)
                .commit();
        ((MainActivity) getActivity()).showInterstitialAd(true);
    }

    private void showDialog() {
        DialogHelper.showMoreAppsDialog(getFragmentManager());
    }

    /**
     * Uses add, so HomeFragment stays in the container beneath the list, and addToBackStack(null)
     * lets back remove the list again; isIntAd is forwarded to showInterstitialAd.
     */
    private void addVideoListFragment(int action, boolean isIntAd) {
        Bundle bundle = new Bundle();
        bundle.putInt("actrion", action);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.animation_left_to_right, R.anim.animation_right_to_left, R.anim.animation_left_to_right,
                        R.anim.animation_right_to_left)
                .add(R.id.view_container, VideoListFragment.newInstance(bundle))
                .addToBackStack(null)
                .commit();
        ((MainActivity) getActivity()).showInterstitialAd(isIntAd);
    }
}
