/*
 * Takes any Activity so each screen's subclass can reuse it. Because it touches dialogs and
 * toasts, it must run on the UI thread, whether posted there or called from a callback already on
 * it.
 */
package com.garvalix.tajwidmp3;

import android.app.Activity;
import android.widget.Toast;

/**
 * The track info of an item could not be read (the asset did not open or its data was not
 * understood): the screen's progress dialog (3) closes and the failure is shown. Audio60410 posts
 * it; the other screens post its subclasses.
 */
public class ShowInfoErrorRunnable implements Runnable {
	final Activity activity;
	final AudioItem item;

	public ShowInfoErrorRunnable(Activity activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item     = item;
	}

	@Override
	public void run() {
		activity.dismissDialog(3);
		// The entry's title fills the format argument of the message.
		final String message = activity.getString(R.string.unable_to_get_track_info, item.getTitle());
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
}
