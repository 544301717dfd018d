/*
 * Integer division drops the remainder: 59,999 gives "0:59" and 9,000 gives "0:09". Minutes never
 * carry into hours.
 */
package com.garvalix.tajwidmp3;

/**
 * Formats the player's times for the controls.
 */
public class TimeFormatter {
	/**
	 * Milliseconds as minutes and seconds: 65,400 gives "1:05", an hour "60:00".
	 */
	public static String format(int ms) {
		int seconds = ms / 1000;
		int minutes = seconds / 60;
		seconds     = seconds % 60;
		return minutes + ((seconds < 10) ? ":0" : ":") + seconds;
	}
}
