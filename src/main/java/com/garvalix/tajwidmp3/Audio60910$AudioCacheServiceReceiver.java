/*
 * Broadcast receiver whose onReceive calls the activity's static cacheFlag, which only returns
 * false, whatever intent arrives.
 */
package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60910$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio60910 activity;
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Audio60910.cacheFlag();
    }
}
