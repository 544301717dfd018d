/*
 * Receives the SetRingtoneService result broadcasts RINGTONE_SET and ERROR, which the activity
 * registers in onStart; onReceive compares the action with both names and changes no state.
 */
package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60910$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio60910 activity;
    
    public Audio60910$SetRingtoneReceiver(final Audio60910 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (!"com.garvalix.tajwidmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.garvalix.tajwidmp3.SetRingtoneService.ERROR".equals(action);
        }
    }
}
