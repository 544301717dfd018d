package com.garvalix.tajwidmp3;

/**
 * Audio60872's progress dialog was prepared with no item to read: it closes. onPrepareDialog has
 * logged it; nothing is shown, as the framework prepares the closed dialog again whenever it
 * restores the screen.
 */
public class MissingTrackInfoRunnable implements Runnable {
	final Audio60872 activity;

	public MissingTrackInfoRunnable(Audio60872 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.dismissDialog(Audio60872.DIALOG_TRACK_INFO_LOADING);
	}
}
