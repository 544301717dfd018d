/*
 * Adds nothing to its parent; the constructor only narrows the screen type to Audio60872.
 */
package com.garvalix.tajwidmp3;

/**
 * ShowInfoErrorRunnable of Audio60872: its progress dialog closes and the track info's failure is shown.
 */
public class TrackInfoErrorRunnable extends ShowInfoErrorRunnable {
	public TrackInfoErrorRunnable(Audio60872 activity, AudioItem item) {
		super(activity, item);
	}
}
