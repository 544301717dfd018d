/*
 * Each constructor sets one screen and leaves the other null, which lets onCancel tell which
 * screen it serves. Only the showingTrackInfo flag changes.
 */
package com.garvalix.tajwidmp3;

import android.content.DialogInterface;

/**
 * The info dialog (Audio60410, Audio60872) cancelled with the back key: it closes, so a
 * recreated screen no longer shows it.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio60410 activity410;
	final Audio60872 activity872;

	public TrackInfoCancelListener(Audio60410 activity) {
		super();
		this.activity410 = activity;
		this.activity872 = null;
	}

	public TrackInfoCancelListener(Audio60872 activity) {
		super();
		this.activity410 = null;
		this.activity872 = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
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
