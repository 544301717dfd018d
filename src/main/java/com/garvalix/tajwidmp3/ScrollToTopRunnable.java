/*
 * Holds the screen rather than an offset, so run reads trackInfoScrollY when it executes and uses
 * whatever value the screen holds at that moment.
 */
package com.garvalix.tajwidmp3;

import android.widget.ScrollView;

/**
 * Posted by Audio60410's onPrepareDialog(2) once the text is laid out: scrolls the info to the saved
 * trackInfoScrollY, 0 for new information, the old offset when a recreated screen shows the
 * dialog again.
 */
public class ScrollToTopRunnable implements Runnable {
	final Audio60410 activity;
	final ScrollView scrollView;

	public ScrollToTopRunnable(Audio60410 activity, ScrollView scrollView) {
		super();
		this.activity   = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		// Sets only the vertical position; x is always 0.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
