/*
 * Process-wide wrapper over the default SharedPreferences. getImpl creates it lazily, and the
 * Context passed on that first call is the one used for the rest of the process. Each put, remove
 * and clear builds a fresh editor and commits it, so the write finishes before the method returns.
 */
package com.yc.exportapk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtil {
    private SharedPreferences sharedPreferences;
    /**
     * Shared by every caller once the first getImpl call has created it.
     */
    private static PreferenceUtil instance = null;

    private PreferenceUtil(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PreferenceUtil getImpl(Context context) {
        if (instance == null) {
            synchronized (PreferenceUtil.class) {
                // The second null check inside the lock stops a thread that waited on the lock
                // from creating another instance.
                if (instance == null) {
                    instance = new PreferenceUtil(context);
                }
            }
        }
        return instance;
    }

    public SharedPreferences.Editor getEditor() {
        return sharedPreferences.edit();
    }

    public void putString(String key, String value) {
        // commit writes synchronously and returns whether it succeeded; that result is discarded
        // here and in the other writers.
        getEditor().putString(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public void putInt(String key, int value) {
        getEditor().putInt(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void remove(String key) {
        getEditor().remove(key).commit();
    }

    public void clearPreferences() {
        getEditor().clear().commit();
    }
}
