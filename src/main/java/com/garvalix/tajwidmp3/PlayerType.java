/*
 * The only kind there is, and the default when the player_type preference is unset.
 */
package com.garvalix.tajwidmp3;

/**
 * Kind of player the preferences select; sent as the int 0 in the PLAYER_TYPE extra.
 */
public enum PlayerType {
	STREAM
}
