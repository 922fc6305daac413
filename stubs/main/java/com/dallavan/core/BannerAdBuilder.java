// Stand-in for the ad library's banner builder (com.dallavan.core.BannerAdBuilder); no ad is loaded, build() only logs.
package com.dallavan.core;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.d;

public class BannerAdBuilder {
    private Context context;
    private FrameLayout container;
    private d adSize;
    private String adUnitId;

    public BannerAdBuilder(Context context, FrameLayout container) {
        this.context = context;
        this.container = container;
    }

    public BannerAdBuilder setAdSize(d adSize) {
        this.adSize = adSize;
        return this;
    }

    public BannerAdBuilder setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    /** Adds nothing to the container: there is no ad service. */
    public void build() {
        Log.i("BannerAdBuilder", "banner " + adUnitId + " (" + adSize.width + "x" + adSize.height + ") would load here");
    }
}
