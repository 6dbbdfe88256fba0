/*
 * Reads, writes and clears string values in the preferences file named "<package>_preferences",
 * the same file MediaRecorderUtil reads its recording settings from.
 */
package com.simple.apps.recorder.screen.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The utility class use to access SharedPreferences
 */
public class PreferenceUtil {

    public static String loadString(Context context, String key) {
        SharedPreferences mPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        // Returns null when the key is absent.
        return mPrefs.getString(key, null);
    }

    public static void saveString(Context context, String key, String value) {
        SharedPreferences mPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        // commit() writes synchronously on the calling thread, and its result is ignored.
        editor.commit();
    }

    public static void removeString(Context context, String key) {
        // A null value makes the editor remove the key, so a later loadString returns null.
        saveString(context, key, null);
    }
}
