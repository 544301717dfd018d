/*
 * Each constructor sets one screen and leaves the other null, which lets onClick tell which screen
 * it serves. Only the showingTrackInfo flag changes.
 */
package com.garvalix.tajwidmp3;

import android.content.DialogInterface;

/**
 * The OK button of the info dialog (Audio60410, Audio60872): the dialog closes, so a recreated
 * screen no longer shows it.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Audio60410 activity410;
	final Audio60872 activity872;

	public TrackInfoOkListener(Audio60410 activity) {
		super();
		this.activity410 = activity;
		this.activity872 = null;
	}

	public TrackInfoOkListener(Audio60872 activity) {
		super();
		this.activity410 = null;
		this.activity872 = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Audio60410 is used when set; otherwise Audio60872 is set, because no constructor leaves
		// both null.
		if (activity410 != null) {
			activity410.showingTrackInfo = false;
		}
		else {
			activity872.showingTrackInfo = false;
		}
	}
}
