/*
 * Wraps one SharedPreferences file with a single long-lived editor. put and remove calls only
 * stage changes, and readers see them once commit has run, which writes synchronously on the
 * calling thread.
 */
package com.soltavik.games.libraries.os;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file for the app. Writes go to one editor and are saved by commit.
 */
public class Preference {

    private static final String PREFERENCE_NAME = "yoob_preference";

    private final SharedPreferences preferences;
    /**
     * Shared by every put, so changes staged by different callers are all saved by whichever
     * commit runs next.
     */
    private final SharedPreferences.Editor editor;

    public Preference(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
    }

    public void remove(String key) {
        editor.remove(key);
    }

    public void commit() {
        // commit blocks until the file is written, and its boolean success result is dropped.
        editor.commit();
    }
}
