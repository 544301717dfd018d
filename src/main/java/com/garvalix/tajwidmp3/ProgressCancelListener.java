/*
 * Cancels the pending track-info read of whichever screen built the listener. Each constructor
 * sets one screen field, and onCancel branches on which one is non-null.
 */
package com.garvalix.tajwidmp3;

import android.content.DialogInterface;

/**
 * The progress dialog (3) of Audio60410 or Audio60910 cancelled while the track info is read: the
 * task is stopped, so its callback never runs, and the item is dropped.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio60410 activity410;
	final Audio60910 activity910;

	public ProgressCancelListener(Audio60410 activity) {
		super();
		this.activity410 = activity;
		this.activity910 = null;
	}

	public ProgressCancelListener(Audio60910 activity) {
		super();
		this.activity410 = null;
		this.activity910 = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity410 != null) {
			if (activity410.trackInfoTask != null) {
				activity410.trackInfoTask.cancel(true);
				activity410.trackInfoTask = null;
			}
			// The pending item is dropped even when no task exists, so a cancel always leaves
			// nothing pending.
			activity410.pendingTrackInfoItem = null;
		}
		else {
			if (activity910.trackInfoTask != null) {
				activity910.trackInfoTask.cancel(true);
				// Audio60910's fields are cleared through its static helpers rather than by direct
				// assignment.
				Audio60910.clearTrackInfoTask(activity910);
			}
			Audio60910.clearTrackInfoItem(activity910);
		}
	}
}
