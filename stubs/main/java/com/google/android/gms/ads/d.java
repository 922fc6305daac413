// Stand-in for Google Mobile Ads' (obfuscated) ad size class com.google.android.gms.ads.d; no ads are served here.
package com.google.android.gms.ads;

public class d {
    /** The standard 320x50 banner size. */
    public static final d c = new d(320, 50);

    public final int width;
    public final int height;

    public d(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
