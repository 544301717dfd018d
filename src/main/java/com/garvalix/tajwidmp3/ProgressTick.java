/*
 * Audio60410's tick passes its own view and service to blink. The other screens' ticks call the
 * same static blink, so the blink rule lives in this one place.
 */
package com.garvalix.tajwidmp3;

import android.view.View;
import android.widget.TextView;

/**
 * Tick of Audio60410's PeriodicUpdater: the current time blinks while the player is paused and stays
 * shown otherwise.
 */
public class ProgressTick implements Runnable {
	final Audio60410 activity;

	public ProgressTick(Audio60410 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		blink(activity.currentTimeView, activity.audioService);
	}

	/**
	 * The tick of every screen: the time view blinks while the service is paused and stays shown
	 * otherwise.
	 */
	static void blink(TextView timeView, AudioService audioService) {
		// A missing view makes the tick do nothing, and a missing service counts as not paused.
		if (timeView != null) {
			if ((audioService != null) && (audioService.getState() == PlayerState.Paused)) {
				// Toggles on each paused tick: VISIBLE becomes INVISIBLE and any other visibility
				// becomes VISIBLE, so two ticks make one blink.
				timeView.setVisibility((timeView.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
			}
			else {
				// Restores a view that the last paused tick left hidden once playback is no longer
				// paused.
				timeView.setVisibility(View.VISIBLE);
			}
		}
	}
}
