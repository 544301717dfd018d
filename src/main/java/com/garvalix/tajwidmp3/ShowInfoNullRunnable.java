package com.garvalix.tajwidmp3;

import android.widget.Toast;

/**
 * Audio60410's progress dialog was shown with no item to read, e.g. restored after the item had been
 * dropped: it closes and the missing item is reported.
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
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
