package com.garvalix.tajwidmp3;

import android.widget.Toast;

/**
 * Audio60872's progress dialog was shown with no item to read, e.g. restored after the item had been
 * dropped: it closes and the missing item is reported.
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
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
