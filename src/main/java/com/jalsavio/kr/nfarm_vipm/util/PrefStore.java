/*
 * Reads and writes int, String and boolean values in one private SharedPreferences file. Setters
 * save with commit, which writes synchronously, so callers should not run them on a busy UI
 * thread. Getters return the given default when the key is missing or when reading throws, for
 * example when the key holds a different type. The context lives in a static field, so every
 * instance shares whichever application context was passed last.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    final private String prefFileName = "com.jalsavio.kr.nfarm_vipm.pref";
    /**
     * Static, so each new PrefStore overwrites it for all instances; it always holds an
     * application context, never an Activity.
     */
    static Context appContext;

    public PrefStore(Context context) {
        // The application's context, so that no activity is kept after it is destroyed.
        appContext = context.getApplicationContext();
    }

    public void setInt(String key, int value) {
        SharedPreferences prefs = appContext.getSharedPreferences(prefFileName, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        // commit blocks until the value is written to disk; its boolean result is not checked.
        edit.commit();
    }

    public void setString(String key, String value) {
        SharedPreferences prefs = appContext.getSharedPreferences(prefFileName, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences prefs = appContext.getSharedPreferences(prefFileName, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }
    public int getInt(String key, int defaultValue) {
        int result = defaultValue;
        SharedPreferences prefs = appContext.getSharedPreferences(prefFileName, 0);

        try {
            // If the key was saved with setString, getInt throws ClassCastException, and the
            // default is returned instead.
            result = prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }

        return result;
    }

    public String getString(String key, String defaultValue) {
        String result = null;
        SharedPreferences prefs = appContext.getSharedPreferences(prefFileName, 0);

        try {
            // When the key is absent, SharedPreferences returns defaultValue itself, so the result
            // is null only if the caller passed null.
            result = prefs.getString(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }

        return result;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;
        SharedPreferences prefs = appContext.getSharedPreferences(prefFileName, 0);

        try {
            result = prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }

        return result;
    }
}
