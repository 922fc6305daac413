/*
 * Plays one video file full-screen: setupViews reads the VideoModel from the "video_model"
 * argument, builds a file Uri from its path and hands it to a BetterVideoPlayer set to autoplay
 * and to hide its controls while playing. It also turns on the window's full-screen flag, which
 * onDestroy clears. initToolbar titles the toolbar with the video's name, and the back arrow pops
 * the back stack.
 */
package com.dallavan.videoeditorv2.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.editor.video.vishimi.std.R;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import java.io.File;

public class VideoPlayFragment extends BaseFragment {
    private BetterVideoPlayer videoPlayer;
    private VideoModel videoModel;

    public static VideoPlayFragment newInstance(Bundle bundle) {
        VideoPlayFragment fragment = new VideoPlayFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void setupViews() {
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A missing "video_model" argument leaves videoModel null, and the next line then throws
        // NullPointerException.
        videoModel = getArguments().getParcelable("video_model");
        Uri uri = Uri.fromFile(new File(videoModel.getPath()));
        videoPlayer = findView(R.id.bvp);
        videoPlayer.setAutoPlay(true);
        videoPlayer.setSource(uri);
        videoPlayer.setHideControlsOnPlay(true);
        videoPlayer.a(getActivity().getWindow());
        // Of the callback's methods only f has a body, which asks MainActivity for an interstitial
        // with true; the rest are empty.
        videoPlayer.setCallback(new com.halilibo.bettervideoplayer.a_2() {
            @Override
            public void f(BetterVideoPlayer betterVideoPlayer) {
                ((MainActivity) getActivity()).showInterstitialAd(true);
            }
            @Override public void e(BetterVideoPlayer betterVideoPlayer) {  }
            @Override public void d(BetterVideoPlayer betterVideoPlayer) {  }
            @Override public void c(BetterVideoPlayer betterVideoPlayer) {  }
            @Override public void b(BetterVideoPlayer betterVideoPlayer) {  }
            @Override public void a(BetterVideoPlayer betterVideoPlayer, boolean b) {  }
            @Override public void a(BetterVideoPlayer betterVideoPlayer, Exception e) {  }
            @Override public void a(BetterVideoPlayer betterVideoPlayer) {  }
            @Override public void a(int i, BetterVideoPlayer betterVideoPlayer) {  }
            @Override public void a(int playbackState) {  }
        });
    }

    @Override
    public void onDestroy() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onDestroy();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getToolbar().getMenu().clear();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> onBackClick(view));
        // Reads videoModel, so setupViews must have run first.
        getToolbar().setTitle(videoModel.getName());
    }

    private void onBackClick(View view) {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onStop() {
        super.onStop();
        // videoPlayer is assigned in setupViews, so onStop relies on that having run.
        videoPlayer.o();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_play_video;
    }
}
