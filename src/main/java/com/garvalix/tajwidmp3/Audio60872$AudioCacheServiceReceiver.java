package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives cache broadcasts and deliberately does nothing with any of them.
 */
public class Audio60872$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio60872 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts are ignored by this screen.
	}
}
