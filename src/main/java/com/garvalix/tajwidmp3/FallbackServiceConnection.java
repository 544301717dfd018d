/*
 * Hands the bound AudioCacheService to Audio60910 for as long as the connection holds, and clears
 * it when the connection is lost.
 */
package com.garvalix.tajwidmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * AudioCacheService connection of Audio60910: sets the screen's cache service while connected and
 * clears it after.
 */
public class FallbackServiceConnection implements ServiceConnection {
	final Audio60910 activity;

	public FallbackServiceConnection(Audio60910 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Called when the service's process goes away, not after unbindService.
		activity.audioCacheService = null;
	}
}
