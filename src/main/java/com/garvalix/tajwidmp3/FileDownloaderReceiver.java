/*
 * Maps FileDownloader result broadcasts onto the download state of the service's cache and, except
 * for cancellation, passes them on as AudioCache broadcasts. Each branch first drops a broadcast
 * whose URI is missing, empty or not in the current cache, which covers results for items the
 * cache no longer holds.
 */
package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public FileDownloaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if ("com.garvalix.tajwidmp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String fromUri = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FROM_URI");
			// DOWNLOADING is the status cancelDownload checks before it sends a cancel request.
			if (fromUri == null || fromUri.length() <= 0 || !service.cache.contains(fromUri))
			{
				return;
			}
			String toPath = intent.getStringExtra("com.garvalix.tajwidmp3.extra.TO_PATH");
			service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
			service.broadcastDownloading(fromUri, toPath);
		}
		if ("com.garvalix.tajwidmp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FROM_URI");
			if (fromUri == null || fromUri.length() <= 0 || !service.cache.contains(fromUri))
			{
				return;
			}
			String toPath = intent.getStringExtra("com.garvalix.tajwidmp3.extra.TO_PATH");
			// A finished download marks the item downloaded and sets status DOWNLOADED. Autoplay
			// is forwarded and defaults to false when the extra is absent.
			service.cache.setDownloaded(fromUri, true);
			service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
			boolean autoplay = intent.getBooleanExtra("com.garvalix.tajwidmp3.extra.AUTOPLAY", false);
			service.broadcastDownloaded(fromUri, toPath, autoplay);
		}
		else if ("com.garvalix.tajwidmp3.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FROM_URI");
			if (fromUri == null || fromUri.length() <= 0 || !service.cache.contains(fromUri))
			{
				return;
			}
			// A cancellation only updates the status; nothing is rebroadcast.
			service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
		}
		else if ("com.garvalix.tajwidmp3.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fromUri = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FROM_URI");
			if (fromUri == null || fromUri.length() <= 0 || !service.cache.contains(fromUri))
			{
				return;
			}
			service.cache.setStatus(fromUri, DownloadStatus.ERROR);
			// If the downloader sent a non-empty message, it goes to broadcastError; otherwise the
			// error is sent without a file name.
			String errorMessage = intent.getStringExtra("com.garvalix.tajwidmp3.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0)
			{
				service.broadcastError(errorMessage);
			}
			else
			{
				// broadcast the error without a file name
				service.broadcastErrorNoFile();
			}
		}
	}
}
