/*
 * Sends every message to logcat under one tag; log and debug make the same debug-level call, and
 * info logs at info level.
 */
package com.velvitia.base.util;

import android.util.Log;

/**
 * Debug logging to logcat.
 */
public final class DebugLog {

	private static final String TAG = "DebugLog";

	private DebugLog() { }

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void logFormat(String fmt, Object... args) {
		// String.format throws IllegalFormatException when fmt and args do not match.
		Log.d(TAG, String.format(fmt, args));
	}

	public static void info(String fmt, Object... args) {
		Log.i(TAG, String.format(fmt, args));
	}

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
