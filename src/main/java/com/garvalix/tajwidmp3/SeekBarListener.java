/*
 * The touch callbacks bracket a whole drag with the screen's seeking flag, while onProgressChanged
 * acts on every step the user makes.
 */
package com.garvalix.tajwidmp3;

import android.widget.SeekBar;

/**
 * Audio60872's seek bar: a move by the user seeks the service and shows the new time; seeking is
 * set while the thumb is held.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio60872 activity;

	public SeekBarListener(Audio60872 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is false for progress set by code, so refreshing the bar never seeks. Progress
		// is used as milliseconds for both the seek and the time text.
		if (fromUser && (activity.audioService != null)) {
			activity.audioService.seekTo(progress);
			activity.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stays true from touch start to touch end; only onStopTrackingTouch clears it.
		activity.seeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		activity.seeking = false;
	}
}
