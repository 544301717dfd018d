/*
 * Names where a track comes from. Only STREAM counts as a live stream, so ASSET, REMOTE and
 * PLAYLIST all answer false to isLiveStream.
 */
package com.garvalix.tajwidmp3;

/**
 * Where a track comes from, named by the track type strings of the resource arrays ("asset",
 * "remote", "stream", "playlist").
 */
public enum AudioSourceType {
	// Bundled with the app, opened as folder + "/" + uri.
	ASSET,
	// A file at an http(s) URL, which may be cached.
	REMOTE,
	// A live stream at an http(s) URL.
	STREAM,
	// An M3U playlist that expands into further tracks when the playlist is built.
	PLAYLIST;

	/**
	 * Live streams are never downloaded or set as sounds, and their info comes from the stream.
	 */
	public boolean isLiveStream() {
		return this == STREAM;
	}
}
