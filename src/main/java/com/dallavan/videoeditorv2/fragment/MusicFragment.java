package com.dallavan.videoeditorv2.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;

import com.editor.video.vishimi.std.R;

/**
 * The editor's add-music page: a TrimVideoFragment kept on its music tab. prepare() switches to
 * that tab, save() saves the video mixed with the picked music.
 */
public class MusicFragment extends TrimVideoFragment {
    /**
     * getTabAt counts from 0, so this selects the third tab. It returns null when the layout has
     * fewer tabs.
     */
    private static final int TAB_MUSIC = 2;

    public static MusicFragment newInstance(Bundle bundle) {
        MusicFragment fragment = new MusicFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Call this only after the view exists, since findView looks up the tab layout.
     */
    public void prepare() {
        TabLayout tabLayout = findView(R.id.tabLayout);
        tabLayout.getTabAt(TAB_MUSIC).select();
    }

    public void save() {
        saveMusic();
    }
}
