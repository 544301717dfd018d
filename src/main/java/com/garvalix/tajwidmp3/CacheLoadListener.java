/*
 * Forwards each status change through the receiver's service field to broadcastStatus.
 */
package com.garvalix.tajwidmp3;

/**
 * Listener that AudioCacheLoaderReceiver gives a freshly loaded map; status changes go out as the
 * service's STATUS_CHANGE broadcast, as with the map the service started with.
 */
public class CacheLoadListener implements CacheListener {
	final AudioCacheLoaderReceiver receiver;

	public CacheLoadListener(AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, DownloadStatus status) {
		// The receiver's service field is read at each call, not when the listener is made.
		receiver.service.broadcastStatus(uri, status);
	}
}
