/*
 * Receiver tied to an Audio60410 activity whose onReceive ignores every broadcast, so it changes
 * no state.
 */
package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60410$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio60410 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here.
	}
}
