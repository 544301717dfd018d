/*
 * Reads the player setting from the default shared preferences.
 */
package com.garvalix.tajwidmp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings, kept in the default shared preferences.
 */
public class PodcastPreferences {
	/**
	 * The "player_type" preference; STREAM when it is not set. The screens read it in every
	 * onStart, so a changed preference takes effect.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		// The stored string must be a PlayerType constant name; any other value makes valueOf
		// throw IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
