/*
 * Logs only when logLevel allows it: debug needs 0 or lower, and errors need 3 or lower.
 */
package app.util;

import android.util.Log;

public abstract class DebugLog {
	/**
	 * Public and mutable, so setting it to 0 enables debug output and setting it above 3 silences
	 * everything.
	 */
	public static int logLevel = 3;

	public static void logDebug(String tag, String message) {
		if (logLevel <= 0) {
			Log.d(tag, message);
		}
	}

	public static void logError(String tag, String message) {
		if (logLevel <= 3) {
			Log.e(tag, message);
		}
	}
}
