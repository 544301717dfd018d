/*
 * Repeats a tick on the main looper until it is stopped. start posts this runnable after 500 ms,
 * run calls the tick and then posts itself again, and stop removes the pending post. The running
 * flag keeps repeated start calls from opening a second chain of posts.
 */
package com.garvalix.tajwidmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second between start() and stop().
 */
public class PeriodicUpdater implements Runnable {
	private static final long INTERVAL = 500L;
	private final Handler  handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean        running = false;

	public PeriodicUpdater(Runnable tick) {
		super();
		this.tick = tick;
	}

	/**
	 * Does nothing while already running, so the receivers may call it on every broadcast.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(this, INTERVAL);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		tick.run();
		handler.postDelayed(this, INTERVAL);
	}
}
