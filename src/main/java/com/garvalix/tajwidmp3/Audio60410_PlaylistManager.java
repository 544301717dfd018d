/*
 * Runs playlist work for the Audio60410 screen one intent at a time on the IntentService worker
 * thread: LOAD reads the file into the static playlist, EXPAND rebuilds that playlist's tracks
 * from resource arrays and may save the result, and SAVE writes the static playlist out. Each step
 * commits its PlaylistStatus to shared preferences before the broadcast that reports it, so a
 * receiver calling getStatus sees the reported status. EXPAND and SAVE read the static field, so a
 * LOAD or setPlaylist must come first. CANCEL is caught in onStartCommand on the main thread and
 * sets flags that the worker checks after each load or build.
 */
package com.garvalix.tajwidmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist of Audio60410 on the worker thread. The status is kept in
 * the shared preferences, every result is sent as a broadcast and the playlist itself goes through
 * the static getPlaylist() and setPlaylist().
 */
public class Audio60410_PlaylistManager
		extends IntentService {
	// Shared preferences name for keeping track of the current status of the playlist.
	private static final String PLAYLIST_MANAGER_STATUS_FILE_NAME = "com.garvalix.tajwidmp3.Audio60410.PlaylistManager";

	// Action and broadcast names carry this class's own prefix, the extra keys a shared one.
	private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.garvalix.tajwidmp3.Audio60410.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.garvalix.tajwidmp3.Audio60410.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.garvalix.tajwidmp3.Audio60410.PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.garvalix.tajwidmp3.Audio60410.PlaylistManager.action.SAVE";
	/**
	 * newBroadcast appends PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED
	 * or ERROR to this prefix to form the action.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST = "com.garvalix.tajwidmp3.Audio60410.PlaylistManager.broadcast.";

	// Applicable actions: LOAD, SAVE, EXPAND if SAVE_AFTER_EXPANDING is specified.
	private static final String INTENT_PARAM_PLAYLIST_FILENAME = "com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME";
	/**
	 * Holds a PlaylistStatus name, which a receiver can turn back into the constant with
	 * PlaylistStatus.valueOf.
	 */
	private static final String INTENT_PARAM_STATUS = "com.garvalix.tajwidmp3.PlaylistManager.extra.STATUS";
	/**
	 * The source playlist's id on EXPAND errors, the expanded playlist's id on PLAYLIST_EXPANDED.
	 */
	private static final String INTENT_PARAM_PLAYLIST_ID = "com.garvalix.tajwidmp3.PlaylistManager.extra.PLAYLIST_ID";

	// Outlives each service instance; replaced on a successful load or expand, or by setPlaylist.
	private static Playlist playlist = null;
	// Volatile because CANCEL arrives on the main thread while onHandleIntent runs on the worker.
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Replaced by every load and save, so onDestroy and CANCEL reach only the latest file
	 * operation.
	 */
	private volatile PlaylistFile playlistFile;
	// Set only by a CANCEL intent and never cleared.
	private volatile boolean cancelled;
	/**
	 * Per-instance copy of the last status; broadcastError and onDestroy read it. A new instance
	 * starts at UNKNOWN even while the preferences still hold an earlier instance's status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/** Creates the service with the name of its worker thread. */
	public Audio60410_PlaylistManager() {
		// All intents queue on that one thread, so a SAVE sent after an EXPAND runs only once the
		// EXPAND is done.
		super("Audio60410_PlaylistManager");
	}

	// Returns the playlist held in memory, or null if none has been loaded, expanded or set.
	static Playlist getPlaylist() { return playlist; }

	// Replaces the playlist held in memory; EXPAND and SAVE work on it.
	static void setPlaylist(Playlist pls) { playlist = pls; }

	/** Reads the stored status, UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reading the preferences instead of the status field lets a screen ask without a service
		// instance; a missing key leaves UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATUS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// updateStatus stores name(), so valueOf maps it back to the same constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/** True while a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/** True while a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/** True while the playlist is on its way to the file: being saved, or being expanded (the
	 * screen always expands with SAVE_AFTER_EXPANDING). SAVED does not count, since the playlist
	 * may have changed since (current track, shuffle order), so the screen saves it again.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/** Reads the playlist from the given file and updates the status accordingly.
	 * Returns null if the file is missing, stale, unreadable or the reading was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// The new file object goes into the field before load, so a CANCEL or onDestroy during the
		// read can mark it cancelled.
		playlistFile = new PlaylistFile();
		try {
			// The clock is read before the file, so the time spent reading does not add to the age.
			long timeNow = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A cancelled read sets no status here; onHandleIntent then reports CANCELLED_LOADING.
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				// A threshold of 0 or less turns the check off; an age below 0 is also STALE.
				long fileAgeMillisecs = timeNow - playlistFile.timestamp;
				// With the one-day default, a file stamped 25 hours before timeNow is 90,000,000
				// ms old, above 86,400,000, and so STALE; a file 23 hours old loads.
				if (maxAgeMillis > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillis)) {
					updateStatus(PlaylistStatus.STALE);
				} else {
					result = playlistFile.getPlaylist(this);
					// FRESH is stored even if getPlaylist returns null; onHandleIntent then sends
					// PLAYLIST_NOT_LOADED carrying FRESH.
					updateStatus(PlaylistStatus.FRESH);
				}
			} else if (playlistFile.isFailed()) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/** Writes the given playlist to the file, or reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist pls, String filename) {
		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING below.
		if (pls != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(pls);
			try {
				playlistFile.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = newBroadcast("PLAYLIST_SAVED");
				broadcastIntent.putExtra(INTENT_PARAM_PLAYLIST_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// SAVED is committed before the broadcast, and the return keeps the error path
				// below from running.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on bad input or a failed write; the filename goes into the error broadcast only
		// when it is not null.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// The status is stored with commit, so it is readable before any broadcast that follows.
	private void updateStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reports the field, not the stored value.
		status = newStatus;
		getSharedPreferences(PLAYLIST_MANAGER_STATUS_FILE_NAME, MODE_PRIVATE).edit().putString("STATUS", newStatus.name()).commit();
	}

	private Intent newBroadcast(String name) {
		Intent broadcast = new Intent(PLAYLIST_MANAGER_BROADCAST + name);
		// Every category of an intent must be listed in a receiver's filter, so receivers of these
		// broadcasts must declare the default category.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast;
	}

	/** Sends an ERROR broadcast with the current status and, if given, the filename and the
	 * playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = newBroadcast("ERROR");
		// Each caller stores its status with updateStatus just before calling, so this is that
		// status.
		broadcast.putExtra(INTENT_PARAM_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(INTENT_PARAM_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(INTENT_PARAM_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Cancels a load or an expansion in progress; a save is left to finish.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = TaskState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		// The flags are set before super.onDestroy quits the worker's looper, so an intent still
		// being handled sees them when it next checks.
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		final String filename = intent.getStringExtra(INTENT_PARAM_PLAYLIST_FILENAME);
		if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
			// Stored before the filename check, so a bad request still passes through LOADING on
			// its way to ERROR_LOADING.
			updateStatus(PlaylistStatus.LOADING);
			// One day by default.
			long maxAgeMillis = intent.getLongExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadPlaylist always assigns playlistFile first, so the check below never meets null.
			Playlist loaded = loadPlaylist(filename, maxAgeMillis);
			// A cancel wins over a successful read, and the loaded playlist is then dropped.
			if (cancelled || playlistFile.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (loaded != null) {
				// Only a successful, uncancelled load replaces the shared playlist; every other
				// outcome leaves the previous one.
				playlist = loaded;
				Intent broadcastIntent = newBroadcast("PLAYLIST_LOADED");
				broadcastIntent.putExtra(INTENT_PARAM_PLAYLIST_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} else {
				// STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = newBroadcast("PLAYLIST_NOT_LOADED");
				// Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this status.
				broadcastIntent.putExtra(INTENT_PARAM_STATUS, status.name());
				broadcastIntent.putExtra(INTENT_PARAM_PLAYLIST_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
		} else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// Read once, so a concurrent setPlaylist cannot change the source during the expansion.
			final Playlist source = playlist;
			if (source == null) {
				// EXPAND needs a playlist in memory, from a LOAD or from setPlaylist.
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			// When a cancel came first no builder is made; the check below stops at cancelled and
			// never reads playlistExpander.
			if (!cancelled) {
				Resources resources = getResources();
				// Missing resource ids read as 0, which names no array.
				final String[] files = resources.getStringArray(intent.getIntExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILES_RES_ID", 0));
				final String[] titles = resources.getStringArray(intent.getIntExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.TITLES_RES_ID", 0));
				final String[] descriptions = resources.getStringArray(intent.getIntExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
				final String[] trackTypes = resources.getStringArray(intent.getIntExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
				// Type, shuffle, repeat and start track are copied, so only the tracks differ.
				playlistExpander = new PlaylistBuilder(source.getId(), source.getTitle());
				expandedPlaylist = playlistExpander.setType(source.getType())
						.with(source.getPlaylistMode())
						.with(source.getRepeatMode())
						.with(source.getStartTrack())
						.withTracks(files, titles, descriptions, trackTypes)
						.build();
			}
			// A cancel that arrives during build discards even a built playlist.
			if (cancelled || playlistExpander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.getId());
			} else if (expandedPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				playlist = expandedPlaylist;
				Intent broadcastIntent = newBroadcast("PLAYLIST_EXPANDED");
				// The builder got source.getId(), so this is the same id the playlist had before
				// expanding.
				broadcastIntent.putExtra(INTENT_PARAM_PLAYLIST_ID, expandedPlaylist.getId());
				sendBroadcast(broadcastIntent);
				// The save follows the EXPANDED broadcast; a null filename ends as ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, source.getId());
			}
		} else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
			// SAVING is stored here even when savePlaylist then rejects a null playlist or
			// filename and stores ERROR_SAVING.
			updateStatus(PlaylistStatus.SAVING);
			savePlaylist(playlist, filename);
		}
	}

	/**
	 * Handles CANCEL at once on the main thread, while the worker may still be busy with an
	 * earlier intent; the CANCEL intent is still queued and ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread for each startService call, before the intent
		// joins the worker's queue.
		if (intent != null && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
			// stopSelf below asks for this instance to end; the flag stays set for the rest of its
			// life.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = TaskState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
