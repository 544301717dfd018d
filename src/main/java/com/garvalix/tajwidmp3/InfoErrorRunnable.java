package com.garvalix.tajwidmp3;

import android.widget.Toast;

/**
 * The track info of an item could not be read (the asset did not open or its data was not
 * understood): Audio60910's progress dialog closes and the failure is shown.
 */
public class InfoErrorRunnable implements Runnable {
	final Audio60910 activity;
	final AudioItem item;

	public InfoErrorRunnable(Audio60910 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item     = item;
	}

	@Override
	public void run() {
		activity.dismissDialog(3);
		final String message = activity.getString(R.string.unable_to_get_track_info, item.getTitle());
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
}
