/*
 * Holds just the screen, since there is no item to name; its run only closes dialog 3 and shows
 * nothing.
 */
package com.garvalix.tajwidmp3;

import android.app.Activity;

/**
 * The screen's progress dialog (3) was prepared with no item to read: it closes. onPrepareDialog has
 * logged it; nothing is shown, as the framework prepares the closed dialog again whenever it
 * restores the screen.
 */
public class ShowInfoNullRunnable implements Runnable {
	final Activity activity;

	public ShowInfoNullRunnable(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.dismissDialog(3);
	}
}
