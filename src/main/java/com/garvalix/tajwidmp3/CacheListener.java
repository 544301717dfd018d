/*
 * Implemented by CacheServiceListener and CacheLoadListener, which both forward to
 * broadcastStatus.
 */
package com.garvalix.tajwidmp3;

/**
 * Told by the cache map each time an item's status is set.
 */
public interface CacheListener {
	void onStatusChanged(String uri, DownloadStatus status);
}
