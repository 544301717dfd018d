/*
 * Adds no behaviour of its own: the constructor passes the screen and entry to TrackInfoListener,
 * and that class handles the task's results unchanged.
 */
package com.garvalix.tajwidmp3;

/**
 * Audio60872's callback for RemoteInfoTask: a live stream's server tells no artist, album or year, so
 * those come from the playlist entry, as TrackInfoListener does for a file without those tags.
 */
public class RemoteTrackInfoListener extends TrackInfoListener {
	public RemoteTrackInfoListener(Audio60872 activity, AudioItem item) {
		super(activity, item);
	}
}
