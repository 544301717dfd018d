/*
 * Defines the cache operations AudioCacheMap implements, every one keyed by the URI string:
 * getItem, contains, isCached, getStatus and getFilePath read, and the setters write, with status
 * changes going to the listener.
 */
package com.garvalix.tajwidmp3;

/**
 * The audio cache: one item per URI with its download status and progress, the path of its local
 * file and whether that file was downloaded. Setters create the item of a new URI.
 */
public interface AudioCacheStore {
	/** The item of the URI, or an empty item that is not in the cache. */
	CacheItem getItem(String cacheable);
	String getCacheDirPath();
	/** The listener told of status changes; null removes it. */
	void setListener(CacheListener listener);
	/**
	 * In AudioCacheMap this changes progress alone and tells no listener.
	 */
	void setProgress(String cacheable, int progress);
	void setStatusWithProgress(String cacheable, int progress, DownloadStatus newStatus);
	void setStatus(String cacheable, DownloadStatus newStatus);
	void setPath(String cacheable, String path);
	void setDownloaded(String cacheable, boolean isDownloaded);
	/**
	 * In AudioCacheMap, true only once a setter has stored the URI; getItem does not add it.
	 */
	boolean contains(String cacheable);
	/** True when the item's file was downloaded. */
	boolean isCached(String cacheable);
	/** NONE for a URI the cache does not contain. */
	DownloadStatus getStatus(String cacheable);
	/** The stored path, "" for a URI the cache does not contain. */
	String getFilePath(String cacheable);
	/** A new file path in the cache folder for the URI; it is not stored. */
	String generatePath(String cacheable);
	/** The path in the cache folder named after the URI's last segment alone. */
	String getAlternatePath(String url);
}
