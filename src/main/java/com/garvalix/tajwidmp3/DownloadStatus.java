/*
 * Each status is set through the cache map, which passes every setting to its CacheListener.
 */
package com.garvalix.tajwidmp3;

/**
 * Download state of one cache item. READY means the item is known but not being downloaded, as
 * after a delete or when its file is found already in the cache.
 */
public enum DownloadStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
}
