/*
 * Audio60872's tick reads the screen's time view and service fields each time it runs, not once,
 * and hands them to the shared ProgressTick.blink rule.
 */
package com.garvalix.tajwidmp3;

/**
 * Tick of Audio60872's PeriodicUpdater: the current time blinks while the player is paused and stays
 * shown otherwise.
 */
public class ProgressListener implements Runnable {
	final Audio60872 activity;

	public ProgressListener(Audio60872 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		ProgressTick.blink(activity.currentTimeView, activity.audioService);
	}
}
