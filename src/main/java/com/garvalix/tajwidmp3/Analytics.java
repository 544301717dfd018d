/*
 * Logs analytics sessions, screens and events to logcat under the tag Analytics, at debug level
 * for init and info level for the rest; nothing is kept between calls, so the calls need no order.
 */
package com.garvalix.tajwidmp3;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app's link to an outside analytics service, which is not part of this build:
 * every session, screen and event is only written to the log.
 */
public class Analytics {
	private static final String TAG = "Analytics";

	/**
	 * Called in every onCreate.
	 */
	public static void init(Context context) {
		Log.d(TAG, "init " + context.getClass().getSimpleName());
	}

	/**
	 * Called in every onStart with the screen's name.
	 */
	public static void startSession(Context context, String screen) {
		Log.i(TAG, "start " + screen + " (" + context.getClass().getSimpleName() + ")");
	}

	public static void endSession(Context context) {
		Log.i(TAG, "end " + context.getClass().getSimpleName());
	}

	public static void trackEvent(String category, String action, String label) {
		// String concatenation prints a null part as "null", so a missing label comes out as
		// "category/action/null".
		Log.i(TAG, "event " + category + "/" + action + "/" + label);
	}

	/**
	 * label may be null.
	 */
	public static void logEvent(String category, String action, String label) {
		Log.i(TAG, "log " + category + "/" + action + "/" + label);
	}
}
