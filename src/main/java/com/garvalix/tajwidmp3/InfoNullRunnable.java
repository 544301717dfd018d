package com.garvalix.tajwidmp3;

import android.widget.Toast;

/**
 * Audio60910's progress dialog was shown with no item to read, e.g. restored after the item had been
 * dropped: it closes and the missing item is reported.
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
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
