/*
 * Debug and warning logging passed to android.util.Log only while a static switch is on.
 */
package com.util;

import android.util.Log;

/**
 * Library logging through android.util.Log, silent while disabled.
 */
public class Logger {

	/**
	 * On by default and shared process-wide, so setEnable(false) silences every caller at once.
	 */
	private static boolean enabled = true;

	public static void setEnable(boolean enable) {
		enabled = enable;
	}

	public static void d(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (enabled) {
			Log.w(tag, msg);
		}
	}
}
