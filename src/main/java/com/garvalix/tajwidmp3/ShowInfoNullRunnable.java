package com.garvalix.tajwidmp3;

/**
 * Audio60410's progress dialog was prepared with no item to read: it closes. onPrepareDialog has
 * logged it; nothing is shown, as the framework prepares the closed dialog again whenever it
 * restores the screen.
 */
public class ShowInfoNullRunnable implements Runnable {
	final Audio60410 activity;

	public ShowInfoNullRunnable(Audio60410 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.dismissDialog(3);
	}
}
