/*
 * Stores one long under last_shown, which reads as 0 when never saved, and saves it in the
 * background with apply.
 */
package com.soltavik.games.libraries.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time the consent dialog was last shown in "adsStorage" preferences.
 */
public class AdsStorage {

    private static final String LAST_SHOWN_KEY = "last_shown";

    private final SharedPreferences preferences;

    public AdsStorage(Context context) {
        this.preferences = context.getSharedPreferences("adsStorage", Context.MODE_PRIVATE);
    }

    public long getLastShown() {
        return preferences.getLong(LAST_SHOWN_KEY, 0L);
    }

    public void setLastShown(long time) {
        // apply writes asynchronously, but a read right after already sees the new value in
        // memory.
        preferences.edit().putLong(LAST_SHOWN_KEY, time).apply();
    }
}
