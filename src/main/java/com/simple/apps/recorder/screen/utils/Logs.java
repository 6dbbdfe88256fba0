/*
 * Passes messages to android.util.Log only while mIsEnabled is true, and it starts false, so
 * nothing is logged until a caller turns it on. One-argument methods use the fixed TAG, and
 * two-argument ones use the caller's tag.
 */
package com.simple.apps.recorder.screen.utils;

public class Logs {
	/**
	 * Public and mutable: one switch that turns every level on or off at once.
	 */
	public static boolean mIsEnabled = false;
	private static final String TAG = "BTC Template";
	
	public static void v(String msg) {
		if (mIsEnabled)
			android.util.Log.v(TAG, msg);
	}

	public static void v(String tag, String msg) {
		if (mIsEnabled)
			android.util.Log.v(tag, msg);
	}

	public static void d(String msg) {
		if (mIsEnabled)
			android.util.Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (mIsEnabled)
			android.util.Log.d(tag, msg);
	}

	public static void e(String msg) {
		if (mIsEnabled)
			android.util.Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (mIsEnabled)
			android.util.Log.e(tag, msg);
	}
	
	public static void i(String msg) {
		if (mIsEnabled)
			android.util.Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (mIsEnabled)
			android.util.Log.i(tag, msg);
	}
}
