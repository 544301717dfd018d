/*
 * Clears the screen's trackInfoTask and trackInfoItem, the same pair that TrackInfoListener clears
 * when the read ends.
 */
package com.garvalix.tajwidmp3;

import android.content.DialogInterface;

/**
 * Audio60872's loading dialog cancelled while the track info is read: the task is stopped, so its
 * callback never runs, and the item is dropped.
 */
public class TrackInfoLoadingCancelListener implements DialogInterface.OnCancelListener {
	final Audio60872 activity;

	public TrackInfoLoadingCancelListener(Audio60872 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			// The null check above covers a task that has already finished; true also interrupts a
			// background thread that is still reading.
			activity.trackInfoTask.cancel(true);
			activity.trackInfoTask = null;
		}
		activity.trackInfoItem = null;
	}
}
