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
 * Given that IntentService runs on a different thread, the static and 'volatile' 
 * class members may not be consistent with the data written in the 
 * shared preferences by updateStatus().
 */
public class Audio60872_PlaylistManager
		extends IntentService {	
	// Shared preferences name for keeping track of the current status of the playlist.
	private static final String PLAYLIST_MANAGER_STATUS_FILE_NAME = "com.garvalix.tajwidmp3.Audio60872.PlaylistManager";
	
	// Implicit intent actions for using the PlaylistManager service 
	private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.garvalix.tajwidmp3.Audio60872.PlaylistManager.action.LOAD";
	/**
	 * Action and broadcast names carry this class's own prefix, while the extra keys below use a
	 * shared prefix without the class number.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.garvalix.tajwidmp3.Audio60872.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.garvalix.tajwidmp3.Audio60872.PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.garvalix.tajwidmp3.Audio60872.PlaylistManager.action.SAVE";
	
	// Intent extras for various actions.
	// Applicable actions: LOAD, SAVE, EXPAND if SAVE_AFTER_EXPANDING is specified.
	public static final String INTENT_PARAM_PLAYLIST_FILENAME = "com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME";
	// Applicable actions: LOAD
	public static final String INTENT_PARAM_PLAYLIST_MAX_AGE = "com.garvalix.tajwidmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// The resource identifiers of the string arrays holding the files, titles, descriptions,
	// and track types of the expanded playlist. The arrays are obtained from the Resources
	// of the service.
	// Applicable actions: EXPAND
	public static final String INTENT_PARAM_EXPAND_FILES_RES_ID = "com.garvalix.tajwidmp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String INTENT_PARAM_EXPAND_TITLES_RES_ID = "com.garvalix.tajwidmp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String INTENT_PARAM_EXPAND_DESCRIPTIONS_RES_ID = "com.garvalix.tajwidmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_PARAM_EXPAND_TRACK_TYPES_RES_ID = "com.garvalix.tajwidmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Flag indicating that a successfully expanded playlist should be saved immediately to the specified file
	// Applicable actions: EXPAND
	public static final String INTENT_PARAM_EXPAND_SAVE_AFTER = "com.garvalix.tajwidmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	
	// A single instance is kept in memory at any given time, whose availability
	// is conditioned on checking the status and/or listening for
	// broadcasts signaling either successful or failed loading. 
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand runs on the main thread and cancels through these fields,
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	// Playlist file currently being read or written
	private volatile PlaylistFile playlistFile;
	// Current status of PlaylistManager requests
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	
	/** Creates the service with the name of its worker thread. */
	public Audio60872_PlaylistManager() {
		// Name given to the worker thread that runs onHandleIntent.
		super("Audio60872_PlaylistManager");
	}

	// Returns the playlist currently held in memory, or null if none has been loaded or expanded.
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	// Replaces the playlist held in memory.
	static void setCurrentPlaylist(Playlist pls) { currentPlaylist = pls; }

	
    /** Reads the playlist from the given file and updates the status accordingly.
     * Returns null if the file is missing, stale, unreadable or the reading was cancelled.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
    	Playlist result = null;
		
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before the file, so the age is measured from the start of the
				// read.
				long timeNow = System.currentTimeMillis();
				// A read may end cancelled or failed without throwing; a failed one is an
				// ERROR_LOADING, a cancelled one sets no status here, and null is returned.
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Example: with the default 86400000 ms, a file modified 25 hours earlier is
					// STALE. A negative age, meaning a modification time in the future, is also
					// STALE. A threshold of 0 or less turns the check off.
					long fileAgeMillisecs = timeNow - playlistFile.timestamp;
					// Check whether you have a staleness threshold and whether 
					// you already know that the file is older than that.
					if (maxAgeMillis > 0 && 
							(fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillis)) {
						// Signal that the file is stale.
						updateStatus(PlaylistStatus.STALE);
					} else {
						// Deserialize the playlist.
						result = playlistFile.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfe) {
				// Signal that the file does not exist.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// Reached for any other IOException, since FileNotFoundException, its subclass, is
				// caught first.
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
    }
	
	/** You can use this method to synchronously fetch the current status of the PlaylistManager.
	 */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// MODE_PRIVATE keeps the status file to this application, and any context of the app reads
		// the same file.
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATUS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant; only updateStatus writes this key, always with a constant's name.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/** Serialize the given playlist to persistent storage, unless
	 * the provided parameters are null or empty or an exception occurs.
	 */
	private void savePlaylist(Playlist playlist, String persistFilename) {
        // A null playlist or a null or empty filename skips writing and falls through to
        // ERROR_SAVING.
        if (playlist != null && persistFilename != null && !"".equals(persistFilename)) {
    		updateStatus(PlaylistStatus.SAVING);
    		playlistFile = new PlaylistFile(playlist);
    		if (playlistFile != null) {
    			try {
					// If write throws, SAVED and the broadcast are skipped and the error path
					// below runs.
					playlistFile.save(this, persistFilename);
					updateStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(INTENT_PARAM_PLAYLIST_FILENAME, persistFilename);
					sendBroadcast(broadcastIntent);							
					// Returning here keeps a successful save from also reporting ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
        }        
        updateStatus(PlaylistStatus.ERROR_SAVING);
		// persistFilename may be null here, and then the broadcast carries no filename.
		broadcastError(persistFilename, null);
	}
	
    private void updateStatus(PlaylistStatus newStatus) {
    	// The field is set first so that broadcastError, which reads it, reports this status.
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATUS_FILE_NAME, MODE_PRIVATE); 
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			// commit writes synchronously, so the status is stored before any broadcast that
    			// follows.
    			editor.commit();
    		}
    	}
    }

    /** 
     * Sends an error broadcast with the current status and, if given, the filename
     * and the playlist id.
     */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so every caller sets its error status before
		// calling this.
		broadcast.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcast.putExtra(INTENT_PARAM_PLAYLIST_FILENAME, filename);			
		}
		if (playlistId != null) {
			broadcast.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcast);
	}	
	
    /** You can use this method to synchronously check within the same application 
     * whether the status is currently set to expanding.
     */
    static boolean isExpanding( ContextWrapper context ) {
		// These checks read the stored status, not the field, so they reflect the last
		// updateStatus written to this preferences file.
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}
    
    /** You can use this method to check for either loading or expanding of a playlist.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
    
    /** You can use this method to check for either saving or expanding of a playlist.
     */
    static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {	
		super.onCreate();
	}
	
	/**
	 * Cancels a loading or expanding process in progress so that the Service can be destroyed.
	 */
	@Override
	public void onDestroy() {
		// Do not cancel a saving operation
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = TaskState.CANCELLED;
		} 
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
     */
	@Override
	protected void onHandleIntent( Intent intent ) {		
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(INTENT_PARAM_PLAYLIST_FILENAME);
				// The default staleness threshold is 24 hours.
				long staleThreshold = intent.getLongExtra(INTENT_PARAM_PLAYLIST_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {				
					Playlist playlistMem = loadPlaylist(filename, staleThreshold);
					// A cancel, including one aimed at an earlier expansion by this instance, wins
					// over a successful read, and the loaded playlist is then dropped.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlistMem != null) {												
						if (playlistMem != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the loaded playlist as the current one.
							currentPlaylist = playlistMem;
							broadcastIntent.putExtra(INTENT_PARAM_PLAYLIST_FILENAME, filename);
							this.sendBroadcast(broadcastIntent);	
						}												
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.STATUS", status.name());																
						broadcastIntent.putExtra(INTENT_PARAM_PLAYLIST_FILENAME, filename);
						this.sendBroadcast(broadcastIntent);	
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so that a concurrent setCurrentPlaylist cannot change the
				// source during the expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Id reported in the error broadcasts
					final String playlistId = playlist.getId();
					// All four ids must be supplied. A missing extra reads as 0, which names no
					// resource.
					final int filesResId = intent.getIntExtra(INTENT_PARAM_EXPAND_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(INTENT_PARAM_EXPAND_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(INTENT_PARAM_EXPAND_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(INTENT_PARAM_EXPAND_TRACK_TYPES_RES_ID, 0);
					// A null filename still makes saveAfterExpanding true when the flag is set,
					// since only the empty string is excluded; savePlaylist then reports
					// ERROR_SAVING.
					String persistFilename = intent.getStringExtra(INTENT_PARAM_PLAYLIST_FILENAME);
					// Save the expanded playlist afterwards if requested
					boolean saveAfterExpanding = (!"".equals(persistFilename) 
							&& intent.getBooleanExtra(INTENT_PARAM_EXPAND_SAVE_AFTER, false));				
					Playlist expandedPlaylist = null;										
					// Read once, so a cancel that comes after this check counts as one during the expansion.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Expand the playlist with the string arrays given by the resource ids.
							playlistExpander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
							if (playlistExpander != null) {							
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Id and name come from the constructor, and type, shuffle, repeat
								// and start track are copied, so only the tracks differ from the
								// source.
								expandedPlaylist = playlistExpander.setType(playlist.getType())
										.with(playlist.getPlaylistMode())
										.with(playlist.getRepeatMode())
										.with(playlist.getStartTrack())
										.withTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}	
					// Checked before the result, so a cancel that arrives during build discards
					// even a built playlist.
					if (cancelledBeforeExpanding) {
						// A cancel that came before the expansion has been reported above.
					} else if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);					
						// The status is stored before sending the broadcast, so that 
						// readStatus() is able to read it from the shared preferences if triggered
						// from inside the broadcast receiver's callback.
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the expanded playlist as the current one.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							this.sendBroadcast(broadcastIntent);	
						}	
						// The save follows the EXPANDED broadcast, so the stored status then moves
						// on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, persistFilename);
						}						
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND needs a playlist already in memory, from a LOAD or from
					// setCurrentPlaylist.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);			
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_PARAM_PLAYLIST_FILENAME));
			} else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
			}
		}
	}

	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Cancel currently loading/expanding playlist if you are being ordered
		// to stop your Service instance.
		if (intent != null && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy with an earlier intent.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = TaskState.CANCELLED;
			} 
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}	
}
