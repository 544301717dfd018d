/*
 * Receives the set-ringtone service's RINGTONE_SET and ERROR broadcasts while the Audio60872
 * screen is started; both actions are matched and neither changes anything on screen.
 */
package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60872$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio60872 activity;

	public Audio60872$SetRingtoneReceiver(Audio60872 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.garvalix.tajwidmp3.SetRingtoneService.RINGTONE_SET"
				.equals(action)) {
		} else if ("com.garvalix.tajwidmp3.SetRingtoneService.ERROR"
				.equals(action)) {
		}
	}
}
