/*
 * Hands a bound AudioService to one screen type, so neither callback branches. The service's
 * fields are set first, and then the seek bar is refreshed once.
 */
package com.garvalix.tajwidmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * AudioService connection of Audio60872. Connected, it hands the service to the screen, marks it
 * bound and syncs the controls; disconnected, it clears both.
 */
public class PlaylistServiceConnection implements ServiceConnection {
	final Audio60872 activity;

	public PlaylistServiceConnection(Audio60872 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast requires the binder to be AudioService's ServiceBinder.
		activity.audioService   = (AudioService)((ServiceBinder)binder).getService();
		activity.isServiceBound = true;
		activity.updateSeekBar();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioService   = null;
		activity.isServiceBound = false;
	}
}
