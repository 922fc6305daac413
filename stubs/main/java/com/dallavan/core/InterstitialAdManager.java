// Stand-in for the ad library's interstitial manager (com.dallavan.core.InterstitialAdManager); show() only counts and logs.
package com.dallavan.core;

import android.content.Context;
import android.util.Log;

public class InterstitialAdManager {
    private Context context;
    private int shownCount;

    public InterstitialAdManager(Context context) {
        this.context = context;
    }

    /** Records that an interstitial would show now. */
    public void show() {
        shownCount++;
        Log.i("InterstitialAdManager", "interstitial ad would show (" + shownCount + ")");
    }

    public int getShownCount() {
        return shownCount;
    }
}
