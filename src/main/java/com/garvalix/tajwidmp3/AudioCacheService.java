/*
 * Keeps the app's audio cache, which holds a status and local file path for each source URI.
 * Downloads, deletions and cache-file saves and loads run in other services started with intents.
 * Their results come back as broadcasts to the three receivers registered in onCreate, which
 * update the fields shared here and rebroadcast under AudioCache actions. The AudioCacheStore
 * methods delegate to the current cache and fall back to empty results once onDestroy has set it
 * to null. Swapping cache files runs in order: save the current file, then load the next once the
 * save result arrives.
 */
package com.garvalix.tajwidmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * Name of the cache file the current map came from. It stays empty until a load succeeds,
	 * which makes swapCache load directly instead of saving first.
	 */
	String cacheFileName = "";
	/**
	 * Replaced wholesale by the loader receiver and set to null in onDestroy, which is why every
	 * delegating method checks it first.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	/**
	 * Cache file to load once the save in progress ends. swapCache sets it,
	 * AudioCacheSaverReceiver or loadCache consumes it, and an empty string means nothing is
	 * queued.
	 */
	String pendingLoadFile = "";
	
	/**
	 * saving and pendingSaveFile describe the one save whose result is awaited, and loading and
	 * loadingFile do the same for a load. The receivers match results against these names and
	 * reset them.
	 */
	boolean saving = false;
	String pendingSaveFile = "";
	boolean loading = false;
	String loadingFile = "";
	
	CacheListener cacheListener;
	private final Handler handler = new Handler();

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * From API 33 the export flag is available, and RECEIVER_NOT_EXPORTED keeps broadcasts from
	 * other apps away from these receivers. Older versions fall back to the overload without it.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Hands the whole map to AudioCacheSaver to write under cacheFile. Nothing happens for an
	 * empty name or a null cache, and a second request for the file already being saved is
	 * dropped. A different file replaces pendingSaveFile, so only the newest save's result is then
	 * accepted.
	 */
	private void saveCache(String cacheFile)
	{
		if (cacheFile == null || cacheFile.length() <= 0 || cache == null)
		{
			return;
		}
		if (cacheFile.equals(pendingSaveFile))
		{
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast requires the cache to be an AudioCacheMap, the type the loader receiver reads
		// back.
		intent.putExtra("com.garvalix.tajwidmp3.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.garvalix.tajwidmp3.extra.FILENAME", cacheFile);
		// The state is set before the service starts so the result can be matched when it arrives.
		this.saving = true;
		this.pendingSaveFile = cacheFile;
		this.startService(intent);
	}
	
	/**
	 * Each AudioCacheStore method here delegates to cache. While cache is null it returns an empty
	 * item, an empty path, false or NONE, or does nothing.
	 */
	@Override
	public final CacheItem getItem(String cacheable)
	{ 
		if (this.cache != null) return this.cache.getItem(cacheable); 
		else return CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath() { if (this.cache != null) return this.cache.getCacheDirPath(); else return ""; }
	
	/**
	 * Only stores this listener; the cache's own listener is set separately in onCreate and by the
	 * loader receiver.
	 */
	@Override
	public final void setListener(CacheListener listener) { this.cacheListener = listener; }
	
	@Override
	public final void setProgress(String cacheable, int progress) { if (this.cache != null) this.cache.setProgress(cacheable, progress); }
	
	@Override
	public final void setStatusWithProgress(String cacheable, int progress, DownloadStatus newStatus) { if (this.cache != null) this.cache.setStatusWithProgress(cacheable, progress, newStatus); }
	
	@Override
	public final void setStatus(String cacheable, DownloadStatus newStatus) { if (this.cache != null) this.cache.setStatus(cacheable, newStatus); }
	
	@Override
	public final void setPath(String cacheable, String path) { if (this.cache != null) this.cache.setPath(cacheable, path); }
	
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction("com.garvalix.tajwidmp3.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.tajwidmp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.garvalix.tajwidmp3.extra.TO_PATH", toPath);
		intent.putExtra("com.garvalix.tajwidmp3.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	@Override
	public final void setDownloaded(String cacheable, boolean isDownloaded) { if (this.cache != null) this.cache.setDownloaded(cacheable, isDownloaded); }
	
	/**
	 * Returns true when the file is already on disk or a download was started. Returns false for a
	 * null cache, an empty URI or no network.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0)
		{
			return false;
		}

		// A cached entry whose file is gone from disk falls through and is downloaded again.
		// Passing overwrite skips this check entirely.
		if (!overwrite && cache.isCached(fromUri))
		{			
			String filePath = cache.getFilePath(fromUri);
			File file = new File(filePath);
			if (file.exists())
			{
				// file is found and ready
				cache.setStatus(fromUri, DownloadStatus.READY);
				// Carries the same URI, path and autoplay extras as broadcastDownloaded, so
				// listeners get the file's path either way.
				Intent intent = new Intent();
				intent.setAction("com.garvalix.tajwidmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.garvalix.tajwidmp3.extra.FROM_URI", fromUri);
				intent.putExtra("com.garvalix.tajwidmp3.extra.TO_PATH", filePath);
				intent.putExtra("com.garvalix.tajwidmp3.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		
		// With no network nothing changes and false is returned, leaving the item's status as it
		// was.
		if (NetworkChecker.isAvailable())
		{			
			cache.setStatus(fromUri, DownloadStatus.QUEUED);
			
			// Create cache directories if they do not exist yet
			new File(cache.getCacheDirPath()).mkdirs();
			
			// Set cache item file path and name before starting the download
			String newFilePath = cache.generatePath(fromUri);
			cache.setPath(fromUri, newFilePath); 

			// start FileDownloader
			Intent downloadService = new Intent(this, FileDownloader.class);
			downloadService.putExtra("com.garvalix.tajwidmp3.extra.FROM_URI", fromUri);
			// The target is read back through getFilePath, so the downloader writes to the path
			// just stored.
			downloadService.putExtra("com.garvalix.tajwidmp3.extra.TO_PATH", cache.getFilePath(fromUri));
			downloadService.putExtra("com.garvalix.tajwidmp3.extra.ACCEPT_HEADER", "audio/*");
			downloadService.putExtra("com.garvalix.tajwidmp3.extra.AUTOPLAY", autoplay);
			downloadService.putExtra("com.garvalix.tajwidmp3.extra.OVERWRITE", false);
			// Responses typed text/html are listed as unacceptable for this download.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			downloadService.putStringArrayListExtra("com.garvalix.tajwidmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(downloadService);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Sends ERROR with FILE set to the empty string rather than a name, for results that carry no
	 * file to report.
	 */
	final void broadcastErrorNoFile()
	{
		Intent intent = new Intent();
		intent.setAction("com.garvalix.tajwidmp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.tajwidmp3.extra.FILE", "");			
		sendBroadcast(intent);
	}
	
	/**
	 * The status is sent as the enum constant's name, so a receiver can turn it back with
	 * DownloadStatus.valueOf.
	 */
	final void broadcastStatus(String fromUri, DownloadStatus newStatus)
	{
		Intent intent = new Intent();
		intent.setAction("com.garvalix.tajwidmp3.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		intent.putExtra("com.garvalix.tajwidmp3.extra.STATUS", newStatus.name());	
		intent.putExtra("com.garvalix.tajwidmp3.extra.FILE", fromUri);	
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.garvalix.tajwidmp3.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.tajwidmp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.garvalix.tajwidmp3.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	@Override
	public final boolean contains(String cacheable) { if (this.cache != null) return this.cache.contains(cacheable); else return false; }
	
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.garvalix.tajwidmp3.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.tajwidmp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.garvalix.tajwidmp3.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}
		
	@Override
	public final boolean isCached(String cacheable) { if (this.cache != null) return this.cache.isCached(cacheable); else return false; }

	@Override
	public final DownloadStatus getStatus(String cacheable) { if (this.cache != null) return this.cache.getStatus(cacheable); else return DownloadStatus.NONE; }
	
	/**
	 * Uses the same ERROR action as broadcastErrorNoFile and broadcastError, with an added message
	 * extra.
	 */
	final void broadcastErrorMessage(String file, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.garvalix.tajwidmp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.tajwidmp3.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.garvalix.tajwidmp3.extra.FILE", file);
		sendBroadcast(intent);
	}
	
	@Override
	public final String getFilePath(String cacheable) { if (this.cache != null) return this.cache.getFilePath(cacheable); else return ""; }

	@Override
	public final String generatePath(String cacheable) { if (this.cache != null) return this.cache.generatePath(cacheable); else return ""; }

	@Override
	public final String getAlternatePath(String url) { if (this.cache != null) return this.cache.getAlternatePath(url); else return ""; }
	
	/**
	 * Stores the play position, in milliseconds, to resume the item from. Only an item the cache
	 * contains keeps one; any other URI is left alone, so tracks that are never cached (assets,
	 * streams) add no entries to the map.
	 */
	public final void setResumePosition(String uri, int position)
	{
		if (this.cache != null && this.cache.contains(uri))
		{
			this.cache.getItem(uri).resumePosition = position;
		}
	}
	
	/**
	 * Starts AudioCacheLoader for cacheFile; the result arrives at AudioCacheLoaderReceiver, which
	 * installs the loaded map. An empty name, a null cache or a repeat of the file already loading
	 * is ignored. Another file replaces loadingFile, so only its result is accepted.
	 */
	final void loadCache(String cacheFile)
	{
		if (cacheFile == null || cacheFile.length() <= 0 || cache == null)
		{
			return;
		}
		if (cacheFile.equals(loadingFile))
		{
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.garvalix.tajwidmp3.extra.FILENAME", cacheFile);
		this.loading = true;
		this.loadingFile = cacheFile;
		this.startService(intent);
		// Clearing a matching pendingLoadFile keeps the saver receiver from starting this load
		// again when a save finishes.
		if (cacheFile.equals(this.pendingLoadFile))
		{
			this.pendingLoadFile = "";
		}
	}
	
	/**
	 * Switches to another cache file. Example: with cacheFileName "a", swapCache("b") sets
	 * pendingLoadFile to "b" and saves "a". When the save result for "a" arrives,
	 * AudioCacheSaverReceiver calls loadCache("b"), and the loader receiver then sets
	 * cacheFileName to "b".
	 */
	public final void swapCache(String cacheFile)
	{	
		if (cacheFile == null || cacheFile.length() <= 0)
		{
			return;
		}

		// With no file loaded yet there is nothing to save, so the load starts at once.
		if (cacheFileName == null || cacheFileName.length() == 0)
		{
			loadCache(cacheFile);
		}
		else if (!cacheFile.equals(this.cacheFileName))
		{
			this.pendingLoadFile = cacheFile;
			saveCache(this.cacheFileName);
		}
		else
		{
			// Asking for the file already in use drops any swap queued earlier.
			this.pendingLoadFile = "";
		}
	}

	/**
	 * Only an item whose status FileDownloaderReceiver set to DOWNLOADING is cancelled, by sending
	 * FileDownloader the CANCEL action for the URI. A QUEUED item and every other status are left
	 * alone.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0)
		{
			return;
		}
		DownloadStatus itemStatus = cache.getStatus(fromUri);
		if (itemStatus == DownloadStatus.QUEUED)
		{
			return;
		}		
		else if (itemStatus == DownloadStatus.DOWNLOADING)
		{
			Intent intent = new Intent("com.garvalix.tajwidmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.garvalix.tajwidmp3.extra.FROM_URI", fromUri);
			startService(intent);
		}
	}

	/**
	 * Returns false for a null cache, an empty URI, no network or a URI not in the cache.
	 * Otherwise it returns true, including when the stored path is empty and nothing is done.
	 */
	public final boolean deleteCachedFile(String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkChecker.isAvailable())
		{
			return false;
		}
		if (cache.isCached(fromUri))
		{
			String path = cache.getFilePath(fromUri);
			if (path != null && path.length() > 0)
			{
				File localFile = new File(path);
				if (localFile.exists())
				{
					// An existing file is deleted by FileDeleteTask, whose result goes to
					// DeleteListener along with the URI and path.
					new FileDeleteTask(new DeleteListener(this, fromUri, path)).execute(path);
				}
				else
				{
					// A file already missing from disk is only marked as not downloaded, with
					// status READY.
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, DownloadStatus.READY);
				}
			}
		}
		else
		{
			return false; // not in cache
		}
		return true;
	}

	final void broadcastSaved(String cacheFile)
	{
		Intent intent = new Intent();
		intent.setAction("com.garvalix.tajwidmp3.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.tajwidmp3.extra.FILENAME", cacheFile);			
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String cacheFile)
	{
		Intent intent = new Intent();
		intent.setAction("com.garvalix.tajwidmp3.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.tajwidmp3.extra.FILENAME", cacheFile);			
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String cacheFile)
	{
		Intent intent = new Intent();
		intent.setAction("com.garvalix.tajwidmp3.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.tajwidmp3.extra.FILENAME", cacheFile);			
		sendBroadcast(intent);
	}

	final void broadcastError(String cacheFile)
	{
		Intent intent = new Intent();
		intent.setAction("com.garvalix.tajwidmp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.tajwidmp3.extra.FILE", cacheFile);			
		sendBroadcast(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate()
	{
		// A null or EMPTY cache is replaced with a fresh map, so the delegating methods have
		// something to write to.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		// CacheServiceListener is attached to the map present at creation. A map installed later
		// by the loader receiver gets a CacheLoadListener instead.
		cache.setListener(new CacheServiceListener(this));

		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.garvalix.tajwidmp3.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvalix.tajwidmp3.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.garvalix.tajwidmp3.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.tajwidmp3.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.garvalix.tajwidmp3.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.garvalix.tajwidmp3.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.tajwidmp3.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, intentFilter);
				// No save can be awaited by a receiver that was just registered, so the save state
				// starts cleared. The load state below is reset the same way.
				this.saving = false;
				this.pendingSaveFile = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.garvalix.tajwidmp3.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.garvalix.tajwidmp3.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.garvalix.tajwidmp3.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, intentFilter);
				this.loading = false;
				this.loadingFile = "";
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each action maps to one method. START and SET_ITEM do nothing, so START only brings the
		// service up.
		final String action = intent.getAction();
		if (action.equals("com.garvalix.tajwidmp3.AudioCache.action.START"))
		{
			// do nothing
		}
		else if (action.equals("com.garvalix.tajwidmp3.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				// SAVE_CACHE and LOAD_CACHE fall back to the same default file name when none is
				// given.
				filename = "com.garvalix.tajwidmp3_cache.dat";
			}
			saveCache(filename);
		}
		else if (action.equals("com.garvalix.tajwidmp3.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				filename = "com.garvalix.tajwidmp3_cache.dat";
			}
			loadCache(filename);
		}
		else if (action.equals("com.garvalix.tajwidmp3.AudioCache.action.SET_ITEM"))
		{
			// do nothing
		}
		else if (action.equals("com.garvalix.tajwidmp3.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.garvalix.tajwidmp3.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garvalix.tajwidmp3.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		}
		else if (action.equals("com.garvalix.tajwidmp3.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		// With START_NOT_STICKY, the system does not restart the service after killing it unless
		// start intents are still pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no result can reach them after cache becomes null
		// below.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			this.saving = false;
			this.pendingSaveFile = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			this.loading = false;
			this.loadingFile = "";
		}
		// pendingSaveFile was cleared above, so this save is not dropped as a repeat, though its
		// result will not be received now that the saver receiver is gone. An empty cacheFileName
		// makes this a no-op.
		saveCache(this.cacheFileName);
		if (cache != null)
		{
			cache.setListener(null);
		}
		// From here on every AudioCacheStore method returns its fallback value.
		cache = null;
	}

}
