/*
 * Runs a one-time startup step on the first call in a process, remembered by a static flag that
 * only a new process resets; later calls, from any screen, do nothing.
 */
package com.garvalix.tajwidmp3;

import android.app.Activity;
import android.util.Log;

/**
 * The app's start, called at the end of every screen's onCreate. Only the first call in a process
 * counts: it notes in the log which screen started the app. Nothing else needs setting up once.
 */
public class AppInitializer {
	private static boolean initialized = false;

	public static void initialize(Activity activity) {
		if (!initialized) {
			initialized = true;
			Log.i("AppInitializer", "Started from " + activity.getClass().getSimpleName());
		}
	}
}
