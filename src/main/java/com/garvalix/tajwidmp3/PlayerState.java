/*
 * Constants travel by name, so renaming one changes the value that receivers get.
 */
package com.garvalix.tajwidmp3;

/**
 * State of the player, broadcast by name in the STATE extra; the constants are spelled as the
 * receivers parse them.
 */
public enum PlayerState {
	Preparing,
	Playing,
	Paused,
	Stopped
}
