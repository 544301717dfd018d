/*
 * Adds no behaviour of its own: the constructor passes the screen and entry to LocalInfoListener,
 * and that class handles the task's results unchanged.
 */
package com.garvalix.tajwidmp3;

/**
 * Audio60910's callback for RemoteInfoTask: a live stream's server tells no artist, album or year, so
 * those come from the playlist entry, as LocalInfoListener does for a file without those tags.
 */
public class RemoteInfoListener extends LocalInfoListener {
	public RemoteInfoListener(Audio60910 activity, AudioItem item) {
		super(activity, item);
	}
}
