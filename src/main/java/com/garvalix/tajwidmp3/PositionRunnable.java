/*
 * Lets a Handler call back into Audio60410. Each run only calls updateSeekBar, which decides
 * whether to post again.
 */
package com.garvalix.tajwidmp3;

/**
 * Refreshes Audio60410's controls from the service. updateSeekBar posts it again a second
 * later while the track plays.
 */
public class PositionRunnable implements Runnable {
	final Audio60410 activity;

	public PositionRunnable(Audio60410 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.updateSeekBar();
	}
}
