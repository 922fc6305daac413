/*
 * Builds the editor's pages on demand. Each call to getItem makes a new Bundle with the same video
 * and resolution, so no two pages share one arguments object. The page count and the switch must
 * agree: any position other than 0 or 1 gets the music page.
 */
package com.dallavan.videoeditorv2.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dallavan.videoeditorv2.fragment.MusicFragment;
import com.dallavan.videoeditorv2.fragment.TrimGifFragment;
import com.dallavan.videoeditorv2.fragment.TrimVideoFragment;
import com.dallavan.videoeditorv2.model.VideoModel;

/**
 * VideoEditorFragment's pages: trim (0), GIF (1) and add music (2), each given the video and its
 * resolution ("video_model", "video_resolution").
 */
public class EditorPagerAdapter extends FragmentPagerAdapter {
    private final VideoModel videoModel;
    private final String resolution;

    public EditorPagerAdapter(FragmentManager fm, VideoModel videoModel, String resolution) {
        super(fm);
        this.videoModel = videoModel;
        this.resolution = resolution;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("video_model", videoModel);
        bundle.putString("video_resolution", resolution);
        switch (position) {
            case 0:
                return TrimVideoFragment.newInstance(bundle);
            case 1:
                return TrimGifFragment.newInstance(bundle);
            // Reached by position 2 and, because getCount is 3, by no other position.
            default:
                return MusicFragment.newInstance(bundle);
        }
    }

    @Override
    public int getCount() {
        // Changing the count means adding a case above, or extra positions also become music
        // pages.
        return 3;
    }
}
