/*
 * Hands a bound AudioService to whichever of two screens built the connection. Each constructor
 * fills one screen field and leaves the other null, and both callbacks branch on which field is
 * set. The two screens name their bound flag and their refresh method differently, so each branch
 * writes its own fields.
 */
package com.garvalix.tajwidmp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * AudioService connection of Audio60410 and Audio60910 (one constructor each). Connected, it
 * hands the service to the screen, marks it bound and syncs the controls; disconnected, it clears
 * both.
 */
public class PlayerServiceConnection implements ServiceConnection {
	final Audio60410 audio60410;
	final Audio60910 audio60910;

	public PlayerServiceConnection(Audio60410 activity) {
		super();
		this.audio60410 = activity;
		this.audio60910 = null;
	}

	public PlayerServiceConnection(Audio60910 activity) {
		super();
		this.audio60410 = null;
		this.audio60910 = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be the ServiceBinder that AudioService returns; a binder of any other
		// type fails this cast.
		AudioService service = (AudioService)((ServiceBinder)binder).getService();
		if (audio60410 != null) {
			audio60410.audioService = service;
			audio60410.serviceBound = true;
			audio60410.updateSeekBar();
		}
		else {
			audio60910.audioService = service;
			audio60910.bound        = true;
			audio60910.updatePlayerUi();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (audio60410 != null) {
			audio60410.audioService = null;
			audio60410.serviceBound = false;
		}
		else {
			audio60910.audioService = null;
			audio60910.bound        = false;
		}
	}
}
