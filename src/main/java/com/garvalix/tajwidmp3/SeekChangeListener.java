/*
 * Only onProgressChanged does anything. The touch callbacks are empty, so this screen keeps no
 * flag while the thumb is held.
 */
package com.garvalix.tajwidmp3;

import android.widget.SeekBar;

/**
 * Audio60910's seek bar: a move by the user seeks the service and shows the new time.
 */
public class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
	final Audio60910 activity;

	public SeekChangeListener(Audio60910 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set by code is ignored; a drag before the service is bound moves the thumb
		// without seeking or changing the time.
		if (fromUser && (activity.audioService != null)) {
			activity.audioService.seekTo(progress);
			Audio60910.showCurrentTime(activity, TimeFormatter.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
