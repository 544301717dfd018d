package com.garvalix.tajwidmp3;

/**
 * Why a playlist moves to its next track.
 */
public enum AdvanceMode {
	// The user asked for the next track: it always moves.
	MANUAL,
	// The track ended: with RepeatMode.ONE_TRACK it stays on the same track.
	AUTOMATIC
}
