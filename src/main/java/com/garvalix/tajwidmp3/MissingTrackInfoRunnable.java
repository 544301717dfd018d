/*
 * Passes Audio60872 to ShowInfoNullRunnable's constructor and adds no behaviour of its own.
 */
package com.garvalix.tajwidmp3;

/**
 * ShowInfoNullRunnable of Audio60872: its progress dialog, prepared with no item to read, closes.
 */
public class MissingTrackInfoRunnable extends ShowInfoNullRunnable {
	public MissingTrackInfoRunnable(Audio60872 activity) {
		super(activity);
	}
}
