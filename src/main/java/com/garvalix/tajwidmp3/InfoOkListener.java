/*
 * Clears Audio60910's showingTrackInfo when OK is pressed; the AlertDialog then closes itself
 * after the click.
 */
package com.garvalix.tajwidmp3;

import android.content.DialogInterface;

/**
 * The OK button of Audio60910's info dialog: the dialog closes, so a recreated screen no longer
 * shows it.
 */
public class InfoOkListener implements DialogInterface.OnClickListener {
	final Audio60910 activity;

	public InfoOkListener(Audio60910 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
