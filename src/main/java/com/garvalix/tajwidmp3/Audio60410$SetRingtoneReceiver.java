package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for both SetRingtoneService results; neither outcome changes anything on
 * screen.
 */
public class Audio60410$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio60410 activity;
	
	public Audio60410$SetRingtoneReceiver(Audio60410 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.garvalix.tajwidmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing is shown when the ringtone was set.
   	 	}
		else if ("com.garvalix.tajwidmp3.SetRingtoneService.ERROR".equals(action)) {
			// Nothing is shown on errors either.
		}
	}
}
