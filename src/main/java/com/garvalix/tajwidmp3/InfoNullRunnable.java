package com.garvalix.tajwidmp3;

/**
 * Audio60910's progress dialog was prepared with no item to read: it closes. onPrepareDialog has
 * logged it; nothing is shown, as the framework prepares the closed dialog again whenever it
 * restores the screen.
 */
public class InfoNullRunnable implements Runnable {
	final Audio60910 activity;

	public InfoNullRunnable(Audio60910 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.dismissDialog(3);
	}
}
