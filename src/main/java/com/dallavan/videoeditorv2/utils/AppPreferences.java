/*
 * Holds one process-wide SharedPreferences wrapper that reads and writes values by their runtime
 * type. Integer, Boolean and Long use their own getters and putters; anything else is treated as a
 * String.
 */
package com.dallavan.videoeditorv2.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in SharedPreferences. init must run (MainActivity does it) before getInstance.
 * Values are Integer, String, Boolean or Long.
 */
public class AppPreferences {
    private static final String PREFS_NAME = "video_editor_prefs";
    private static AppPreferences instance;
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        // The application context is used, so the singleton holds no Activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new AppPreferences(context);
    }

    public static AppPreferences getInstance() {
        // Returns null until init has run.
        return instance;
    }

    public <T> T get(String key, Class<T> type, T def) {
        // def is returned only for an absent key; a stored 0, false or empty string comes back as
        // stored.
        if (!preferences.contains(key)) {
            return def;
        }
        if (type == Integer.class) {
            return type.cast(preferences.getInt(key, 0));
        } else if (type == Boolean.class) {
            return type.cast(preferences.getBoolean(key, false));
        } else if (type == Long.class) {
            return type.cast(preferences.getLong(key, 0L));
        }
        return type.cast(preferences.getString(key, null));
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply updates memory at once and writes to disk in the background, so a get right
        // afterwards sees the new value.
        editor.apply();
    }
}
