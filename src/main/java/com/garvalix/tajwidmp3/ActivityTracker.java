/*
 * Logs each screen's lifecycle steps and back presses to logcat under one tag, keeping no state,
 * so calls in any order or number change nothing but the log.
 */
package com.garvalix.tajwidmp3;

import android.app.Activity;
import android.util.Log;

/**
 * Lifecycle hooks the screens call from their own lifecycle methods. Each step is written to the
 * log with the screen's name.
 */
public class ActivityTracker {
	private static final String TAG = "ActivityTracker";

	public static void onCreate(Activity activity) {
		log(activity, "onCreate");
	}

	public static void onStart(Activity activity) {
		log(activity, "onStart");
	}

	/**
	 * The screens call it with no activity: only the step is logged.
	 */
	public static void onRestart() {
		Log.d(TAG, "onRestart");
	}

	public static void onResume(Activity activity) {
		log(activity, "onResume");
	}

	public static void onPause(Activity activity) {
		log(activity, "onPause");
	}

	public static void onStop(Activity activity) {
		log(activity, "onStop");
	}

	public static void onDestroy(Activity activity) {
		log(activity, "onDestroy");
	}

	public static void onBackPressed(Activity activity) {
		log(activity, "onBackPressed");
	}

	private static void log(Activity activity, String step) {
		// The simple class name drops the package, so a screen class Player logs "Player
		// onResume"; a null activity throws here.
		Log.d(TAG, activity.getClass().getSimpleName() + " " + step);
	}
}
