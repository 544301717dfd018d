/*
 * Subclasses fill title, artist, album, year and shoutcast in doInBackground and return whether
 * the source was read. onPostExecute then passes the task itself to the callback, which reads
 * those package-private fields directly.
 */
package com.garvalix.tajwidmp3;

import android.os.AsyncTask;

/**
 * Reads a track's information in the background for the info dialog (dialog 2). The screens keep
 * the running task as trackInfoTask and stop it with cancel(true); a cancelled task tells its
 * callback nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Boolean> {
	/**
	 * Told on the UI thread when the read has ended: onTrackInfo with the task, whose fields hold
	 * what was read (null when absent), or onTrackInfoError when the source could not be read.
	 */
	public interface Callback {
		void onTrackInfo(TrackInfoTask<?> task);
		void onTrackInfoError();
	}

	final Callback callback;
	String title;
	String artist;
	String album;
	String year;
	/** The stream server's own description of a live stream, one line per part. */
	String shoutcast;

	TrackInfoTask(Callback callback) {
		super();
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(Boolean read) {
		// AsyncTask does not call onPostExecute after a cancel, so a cancelled task reaches
		// neither callback method.
		if (read) {
			callback.onTrackInfo(this);
		}
		else {
			callback.onTrackInfoError();
		}
	}

	/**
	 * What was read when it is not empty, else the value the playlist gives: a file without a
	 * title tag shows the title of its playlist entry.
	 */
	static String or(String read, String given) {
		// A zero-length read counts as absent, just like null, and the playlist value is used
		// instead.
		return ((read != null) && (read.length() > 0)) ? read : given;
	}
}
