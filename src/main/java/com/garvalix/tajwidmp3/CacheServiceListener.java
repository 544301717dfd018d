/*
 * Hands each status change of the service's own map back to that same service, which broadcasts
 * it.
 */
package com.garvalix.tajwidmp3;

/**
 * Listener that AudioCacheService gives its own map; each status change goes out as the
 * service's STATUS_CHANGE broadcast.
 */
public class CacheServiceListener implements CacheListener {
	final AudioCacheService service;

	public CacheServiceListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, DownloadStatus status) {
		service.broadcastStatus(uri, status);
	}
}
