/*
 * Each run calls updateSeekBar, so all refresh logic and the rescheduling stay in Audio60872; the
 * runnable holds only the screen.
 */
package com.garvalix.tajwidmp3;

/**
 * Refreshes Audio60872's controls from the service. updateSeekBar posts it again a second
 * later while the track plays.
 */
public class SeekBarUpdater implements Runnable {
	final Audio60872 activity;

	public SeekBarUpdater(Audio60872 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.updateSeekBar();
	}
}
