/*
 * Keeps Audio60910's showingTrackInfo flag in step with a dialog closed by the back key;
 * InfoOkListener does the same for the OK button.
 */
package com.garvalix.tajwidmp3;

import android.content.DialogInterface;

/**
 * Audio60910's info dialog cancelled with the back key: it closes, so a recreated screen no
 * longer shows it.
 */
public class InfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio60910 activity;

	public InfoCancelListener(Audio60910 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
