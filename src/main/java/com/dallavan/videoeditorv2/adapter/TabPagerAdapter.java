package com.dallavan.videoeditorv2.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dallavan.videoeditorv2.fragment.TrimOptionFragment;

/**
 * TrimVideoFragment's three tabs (trim, GIF, music), one TrimOptionFragment each with "actrion" set
 * to the tab's position.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        // TrimOptionFragment must read this key exactly as spelled here: 0 trim, 1 GIF, 2 music.
        bundle.putInt("actrion", position);
        return TrimOptionFragment.newInstance(bundle);
    }

    @Override
    public int getCount() {
        // One tab per position, 0 to 2.
        return 3;
    }
}
