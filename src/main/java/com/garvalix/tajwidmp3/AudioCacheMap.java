/*
 * Keeps the audio cache in memory as a HashMap keyed by URI. Setters go through storedItem, which
 * creates the item on first use, while getters fall back to a new empty CacheItem that is not
 * stored, so reading never adds entries. Only setStatus and setStatusWithProgress tell the
 * listener. The Parcel form, a count followed by six fields per item, serves both as the intent
 * extra and, through AudioCacheSaver and AudioCacheLoader, as the file format.
 */
package com.garvalix.tajwidmp3;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from URI to CacheItem. It travels in intents as a Parcelable, which
 * writes every item's fields but not the listener. The map has no Context, so its folder is the
 * app's cache folder on external storage, built from the storage root.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/** The map before any was created or loaded; AudioCacheService swaps it for a new one. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Null until setListener, and always null in a map rebuilt by CREATOR.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * The stored item of the URI, added first when there is none.
	 */
	private CacheItem storedItem(String cacheable) {
		CacheItem item = items.get(cacheable);
		if (item == null) {
			item = CacheItem.empty();
			// Stored now, so later setters on the same URI change this same item.
			items.put(cacheable, item);
		}
		return item;
	}

	/**
	 * "http://host/audio/track1.mp3" gives "track1.mp3".
	 */
	private static String lastSegment(String uri) {
		// A URI without '/' has lastIndexOf -1 and comes back whole; one ending in '/' gives an
		// empty name.
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	@Override
	public CacheItem getItem(String cacheable) {
		CacheItem item = items.get(cacheable);
		// The empty item is not stored, so contains stays false and changes made to it are not
		// kept.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.garvalix.tajwidmp3/cache/audio";
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String cacheable, int progress) {
		storedItem(cacheable).progress = progress;
	}

	@Override
	public void setStatusWithProgress(String cacheable, int progress, DownloadStatus newStatus) {
		// Progress is set before setStatus, so the listener, once told, already sees the new
		// progress.
		storedItem(cacheable).progress = progress;
		setStatus(cacheable, newStatus);
	}

	/**
	 * The listener hears of every status set, also when the status stays the same.
	 */
	@Override
	public void setStatus(String cacheable, DownloadStatus newStatus) {
		storedItem(cacheable).status = newStatus;
		if (listener != null) {
			listener.onStatusChanged(cacheable, newStatus);
		}
	}

	@Override
	public void setPath(String cacheable, String path) {
		storedItem(cacheable).path = path;
	}

	@Override
	public void setDownloaded(String cacheable, boolean isDownloaded) {
		storedItem(cacheable).downloaded = isDownloaded;
	}

	@Override
	public boolean contains(String cacheable) {
		return items.containsKey(cacheable);
	}

	@Override
	public boolean isCached(String cacheable) {
		return getItem(cacheable).downloaded;
	}

	@Override
	public DownloadStatus getStatus(String cacheable) {
		return getItem(cacheable).status;
	}

	@Override
	public String getFilePath(String cacheable) {
		return getItem(cacheable).path;
	}

	/**
	 * The time prefix makes the name new for each download of the same URI.
	 */
	@Override
	public String generatePath(String cacheable) {
		return getCacheDirPath() + "/" + System.currentTimeMillis() + "_" + lastSegment(cacheable);
	}

	@Override
	public String getAlternatePath(String url) {
		// Two URIs with the same last segment map to this same path.
		return getCacheDirPath() + "/" + lastSegment(url);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The item count, then per item its URI, status name, progress, path, downloaded flag and
	 * resume position. CREATOR reads them in the same order.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		// HashMap order is unspecified; CREATOR rebuilds by key, so the order does not matter.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			// Storing the enum name means renaming a DownloadStatus constant makes valueOf throw
			// when an older file is loaded.
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeString(item.path);
			// The flag travels as int 1 or 0; CREATOR reads any non-zero value as true.
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeInt(item.resumePosition);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String uri = in.readString();
				CacheItem item = CacheItem.empty();
				item.status = DownloadStatus.valueOf(in.readString());
				item.progress = in.readInt();
				item.path = in.readString();
				item.downloaded = in.readInt() != 0;
				item.resumePosition = in.readInt();
				// Items go straight into the map, bypassing storedItem and the listener.
				map.items.put(uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
