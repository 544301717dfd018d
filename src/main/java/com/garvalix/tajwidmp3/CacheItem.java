/*
 * Mutable record of one cache entry. Its fields are package-private with no setters, so code in
 * this package reads and writes them directly.
 */
package com.garvalix.tajwidmp3;

/**
 * One entry of the audio cache map: the download status and progress, the local file path,
 * whether that file was downloaded, and the play position to resume from in milliseconds.
 */
public class CacheItem {
	DownloadStatus status = DownloadStatus.NONE;
	int progress = 0;
	String path = "";
	boolean downloaded = false;
	int resumePosition = 0;

	/**
	 * A new item that is in no map, for URIs the cache does not know.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
