/*
 * Adds nothing to ShowInfoErrorRunnable; it only passes Audio60910 and the item to its
 * constructor.
 */
package com.garvalix.tajwidmp3;

/**
 * ShowInfoErrorRunnable of Audio60910: its progress dialog closes and the track info's failure is shown.
 */
public class InfoErrorRunnable extends ShowInfoErrorRunnable {
	public InfoErrorRunnable(Audio60910 activity, AudioItem item) {
		super(activity, item);
	}
}
