/*
 * Handles the result broadcasts of the cache-saving service for its AudioCacheService. A result is
 * accepted only when its filename equals pendingSaveFile. Saved, cancelled and error all end the
 * save the same way, by clearing saving and pendingSaveFile, and then start any load that
 * swapCache queued in pendingLoadFile. This is how a swap saves the current cache before loading
 * the next one, even when the save fails.
 */
package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public AudioCacheSaverReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if ("com.garvalix.tajwidmp3.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String savedFile = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FILENAME");
			// Results for any other file are ignored, so a late answer to an older save cannot end
			// the current one.
			if (savedFile == null || !savedFile.equals(service.pendingSaveFile))
			{
				return;
			}			
			service.broadcastSaved(savedFile);
			service.saving = false;
			service.pendingSaveFile = "";
			if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
			{
				// loadCache clears pendingLoadFile only when it actually starts that load.
				// Clearing it here as well covers the case where loadCache returns early, for
				// example because the same file is already loading.
				service.loadCache(service.pendingLoadFile);
				service.pendingLoadFile = "";
			}
		}
		else if ("com.garvalix.tajwidmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String cancelledFile = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FILENAME");
			if (cancelledFile == null || !cancelledFile.equals(service.pendingSaveFile))
			{
				return;
			}			
			service.broadcastCancelled(cancelledFile);		
			service.saving = false;
			service.pendingSaveFile = "";
			// We will load on cancel
			if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
			{
				service.loadCache(service.pendingLoadFile);
				service.pendingLoadFile = "";
			}
		}
		else if ("com.garvalix.tajwidmp3.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			String errorFile = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FILENAME");
			if (errorFile == null || !errorFile.equals(service.pendingSaveFile))
			{
				return;
			}
			// broadcast the error without a file name
			service.broadcastErrorNoFile();
			service.saving = false;
			service.pendingSaveFile = "";
			// We will load on error
			if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
			{
				service.loadCache(service.pendingLoadFile);
				service.pendingLoadFile = "";
			}
		}
	}
}
