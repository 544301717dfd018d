/*
 * Turns the result broadcasts of the cache-loading service into state changes on the owning
 * AudioCacheService. A result counts only when its filename matches the service's loadingFile, so
 * a late answer for an earlier request is dropped. Each accepted result clears loading and
 * loadingFile, so loadCache can then start the next load.
 */
package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheLoaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if ("com.garvalix.tajwidmp3.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String loadedFile = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FILENAME");
			// A missing name, or one other than the file being loaded, marks a stale result, for
			// example for a load that a later loadCache call for another file replaced.
			if (loadedFile == null || !loadedFile.equals(service.loadingFile))
			{
				return;
			}
			service.cacheFileName = loadedFile;
			// The loaded map arrives as a parcelable extra and replaces the service's whole cache
			// object.
			service.cache = (AudioCacheMap) intent.getParcelableExtra("com.garvalix.tajwidmp3.extra.AUDIO_CACHE");
			// Clearing a matching pendingLoadFile stops the saver receiver from loading this file
			// a second time.
			if (loadedFile.equals(service.pendingLoadFile))
			{
				service.pendingLoadFile = "";
			}
			// The listener is attached to the newly loaded map, since it replaced the object the
			// earlier listener was set on.
			service.cache.setListener(new CacheLoadListener(this));
			service.broadcastLoaded(loadedFile);
			service.loading = false;
			service.loadingFile = "";
		}
		else if ("com.garvalix.tajwidmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String cancelledFile = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FILENAME");
			if (cancelledFile == null || !cancelledFile.equals(service.loadingFile))
			{
				return;
			}			
			service.broadcastCancelled(cancelledFile);				
			service.loading = false;
			service.loadingFile = "";
		}
		else if ("com.garvalix.tajwidmp3.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String errorFile = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FILENAME");
			if (errorFile == null || !errorFile.equals(service.loadingFile))
			{
				return;
			}
			// broadcast the error without a file name
			service.broadcastErrorNoFile();
			service.loading = false;
			service.loadingFile = "";
		}
	}
}
