/*
 * Only Playlist.position and indexAt read this, and only SHUFFLE makes them consult the order
 * array.
 */
package com.garvalix.tajwidmp3;

/**
 * Order in which a playlist is played: as listed, or in its shuffle order.
 */
public enum PlaylistMode {
	SEQUENTIAL,
	SHUFFLE
}
