package com.garvalix.tajwidmp3;

/**
 * What happens at the end of a track and at the ends of a playlist.
 */
public enum RepeatMode {
	// The ends of the playlist stop playback.
	OFF,
	// The track repeats when it ends; next and previous still move.
	ONE_TRACK,
	// The playlist wraps around at both ends.
	ALL_TRACKS
}
