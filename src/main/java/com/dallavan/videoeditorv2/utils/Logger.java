/*
 * Writes debug-level messages to logcat, under the app's tag or one the caller supplies.
 */
package com.dallavan.videoeditorv2.utils;

import android.util.Log;

/**
 * Debug logging to logcat.
 */
public class Logger {
    private static final String TAG = "VideoEditor";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
