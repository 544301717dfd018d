/*
 * Each run calls updatePlayerUi, so all refresh logic and the rescheduling stay in Audio60910; the
 * runnable holds only a reference to the screen.
 */
package com.garvalix.tajwidmp3;

/**
 * Refreshes Audio60910's controls from the service. updatePlayerUi posts it again a second
 * later while the track plays.
 */
public class ProgressRunnable implements Runnable {
	final Audio60910 activity;

	public ProgressRunnable(Audio60910 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.updatePlayerUi();
	}
}
