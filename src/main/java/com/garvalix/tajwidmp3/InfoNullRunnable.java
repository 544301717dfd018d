/*
 * Adds nothing of its own; it passes Audio60910 to ShowInfoNullRunnable's constructor.
 */
package com.garvalix.tajwidmp3;

/**
 * ShowInfoNullRunnable of Audio60910: its progress dialog, prepared with no item to read, closes.
 */
public class InfoNullRunnable extends ShowInfoNullRunnable {
	public InfoNullRunnable(Audio60910 activity) {
		super(activity);
	}
}
