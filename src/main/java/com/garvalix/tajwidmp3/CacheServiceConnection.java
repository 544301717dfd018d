/*
 * Copies the bound AudioCacheService into whichever of the two screens built it, and clears it
 * again on disconnect.
 */
package com.garvalix.tajwidmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * AudioCacheService connection of Audio60410 and Audio60872 (one constructor each): sets the
 * screen's cache service while connected and clears it after.
 */
public class CacheServiceConnection implements ServiceConnection {
	final Audio60410 audio60410;
	/**
	 * The constructor used makes exactly one of the two non-null; both callbacks branch on
	 * audio60410 to pick the screen.
	 */
	final Audio60872 audio60872;

	public CacheServiceConnection(Audio60410 activity) {
		super();
		this.audio60410 = activity;
		this.audio60872 = null;
	}

	public CacheServiceConnection(Audio60872 activity) {
		super();
		this.audio60410 = null;
		this.audio60872 = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		AudioCacheService service = (AudioCacheService)((ServiceBinder)binder).getService();
		if (audio60410 != null) {
			audio60410.audioCacheService = service;
		}
		else {
			audio60872.cacheService = service;
			// Only Audio60872 keeps a bound flag alongside the service; Audio60410 gets no such
			// flag.
			audio60872.isCacheBound = true;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// onServiceDisconnected comes when the service's process is lost, not after unbindService.
		if (audio60410 != null) {
			audio60410.audioCacheService = null;
		}
		else {
			audio60872.cacheService = null;
			audio60872.isCacheBound = false;
		}
	}
}
