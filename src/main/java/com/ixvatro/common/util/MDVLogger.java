/*
 * Wraps android.util.Log behind one global threshold. Each method forwards only when LOG_LEVEL is
 * at or below its own level, returns what Log returns, and otherwise returns 0 without logging.
 * LOG_LEVEL starts at 4 (LOG_LEVEL_ERROR), so only e() logs until a caller lowers it.
 */
package com.ixvatro.common.util;

import android.util.Log;

public class MDVLogger {
	
	public static final int LOG_LEVEL_VERBOSE = 0;
	public static final int LOG_LEVEL_DEBUG = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_WARNING = 3;
	public static final int LOG_LEVEL_ERROR = 4;
	
	//Default value
	public static int LOG_LEVEL = 4;

	public static int d(String tag, String msg) {
		if (LOG_LEVEL <= LOG_LEVEL_DEBUG) {
			return Log.d(tag, msg);
		}
		return 0;
	}

	public static int e(String tag, String msg) {
		if (LOG_LEVEL <= LOG_LEVEL_ERROR) {
			return Log.e(tag, msg);
		}
		return 0;
	}

	public static int e(String tag, String msg, Throwable tr) {
		if (LOG_LEVEL <= LOG_LEVEL_ERROR) {
			return Log.e(tag, msg, tr);
		}
		return 0;
	}

	public static int i(String tag, String msg) {
		if (LOG_LEVEL <= LOG_LEVEL_INFO) {
			return Log.i(tag, msg);
		}
		return 0;
	}

	public static int v(String tag, String msg) {
		// Logs only when LOG_LEVEL equals LOG_LEVEL_VERBOSE exactly, unlike the <= tests in the
		// other methods.
		if (LOG_LEVEL == LOG_LEVEL_VERBOSE) {
			return Log.v(tag, msg);
		}
		return 0;
	}

	public static int w(String tag, String msg) {
		if (LOG_LEVEL <= LOG_LEVEL_WARNING) {
			return Log.w(tag, msg);
		}
		return 0;
	}

	public static int w(String tag, String msg, Throwable tr) {
		if (LOG_LEVEL <= LOG_LEVEL_WARNING) {
			return Log.w(tag, msg, tr);
		}
		return 0;
	}
}
