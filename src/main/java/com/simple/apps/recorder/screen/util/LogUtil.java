/*
 * Wraps android.util.Log's verbose, debug, error and info calls so that each one writes only while
 * the shared static flag mIsEnabled is true, and drops the message otherwise. One-argument forms
 * log under the fixed tag below, two-argument forms under the caller's tag.
 */
package com.simple.apps.recorder.screen.util;

import android.util.Log;

public class LogUtil {

    /**
     * Tag used by every one-argument overload.
     */
    private static final String TAG = "LogUtil";

    /**
     * Starts false, so nothing is logged until some caller sets it; it is public and read on each
     * call.
     */
    public static boolean mIsEnabled;

    // -- Verbose -----------------------------------------------------------------------------------------------------
    public static void v(String message) {
        if (mIsEnabled) {
            Log.v(TAG, message);
        }
    }

    /**
     * The caller's tag goes straight to Log unchanged.
     */
    public static void v(String tag, String message) {
        if (mIsEnabled) {
            Log.v(tag, message);
        }
    }

    // -- Debug -------------------------------------------------------------------------------------------------------
    public static void d(String message) {
        if (mIsEnabled) {
            Log.d(TAG, message);
        }
    }

    public static void d(String tag, String message) {
        if (mIsEnabled) {
            Log.d(tag, message);
        }
    }

    // -- Error -------------------------------------------------------------------------------------------------------
    public static void e(String message) {
        if (mIsEnabled) {
            Log.e(TAG, message);
        }
    }

    public static void e(String tag, String message) {
        if (mIsEnabled) {
            Log.e(tag, message);
        }
    }

    // -- Info -------------------------------------------------------------------------------------------------------
    public static void i(String message) {
        if (mIsEnabled) {
            Log.i(TAG, message);
        }
    }

    public static void i(String tag, String message) {
        if (mIsEnabled) {
            Log.i(tag, message);
        }
    }
}
