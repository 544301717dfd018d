/*
 * Adds no behaviour of its own: the constructor hands the screen and entry to InfoCallback, and
 * that class handles the task's fields unchanged.
 */
package com.garvalix.tajwidmp3;

/**
 * Audio60410's callback for RemoteInfoTask: a live stream's server tells no artist, album or year, so
 * those come from the playlist entry, as InfoCallback does for a file without those tags.
 */
public class RemoteInfoCallback extends InfoCallback {
	public RemoteInfoCallback(Audio60410 activity, AudioItem item) {
		super(activity, item);
	}
}
