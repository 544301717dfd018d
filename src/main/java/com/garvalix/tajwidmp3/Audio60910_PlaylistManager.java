package com.garvalix.tajwidmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the worker thread and reports the results through broadcasts.
 */
public class Audio60910_PlaylistManager extends IntentService {
	/**
	 * Indicates the current state of a Playlist object.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Indicates whether the service task should be cancelled ASAP.
	 */
	private volatile boolean cancelled;

	/**
	 * Set by the loadPlaylist() and savePlaylist() methods.
	 */
	private volatile PlaylistFile playlistStore; 

	/**
	 * Holds the builder of the latest EXPAND. It is kept after the expansion so that onDestroy()
	 * and a CANCEL can still reach it, and a later LOAD also checks its cancelled state.
	 */
	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Caches the last Playlist for subsequent caller access.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Shared by every instance of this service and by other classes. It stays null until a load,
	 * an expansion or setCurrentPlaylist() sets it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}



	/////////////////////////////////
	// Service lifecycle methods
	/////////////////////////////////

    // constructor
    public Audio60910_PlaylistManager() {
        // The name goes to the single worker thread, which handles queued intents one at a time,
        // so load, expand and save never overlap within this service.
        super("Audio60910_PlaylistManager");
    }

    @Override
	public void onCreate() {
    	super.onCreate();
	}
	
    @Override
	public void onDestroy() {
		// Stop any in progress task workers:
		if( status != PlaylistStatus.SAVING) {
    		// While the status is SAVING the store is left alone, so a save in progress is not
    		// marked cancelled. The expander is cancelled in every state.
    		if( playlistStore != null ) {
    			if( playlistStore.isPending() || playlistStore.isRunning() ) {
    				playlistStore.taskStatus = TaskStatus.CANCELLED;
    			}
    		}
    	}
    	
		if( playlistExpander != null ) {
			if( playlistExpander.isPending() || playlistExpander.isRunning() ) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

    /**
     * Handles the load, expand and save actions and broadcasts the outcome of each.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	// Get the file name:
                final String filename = intent.getStringExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME");
                
                // Also get a "maximum" threshold (millisecs)
                long maxAgeMillis = intent.getLongExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hrs in millisecs

                // An empty or missing name fails at once. The status is set before
                // broadcastError() because the broadcast carries status.name().
                if( filename == null || "".equals(filename) ) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else { // if filename != null, try calling loadPlaylist() method:
                	// Runs on the worker thread and may take a while. A CANCEL arriving meanwhile
                	// shows up in the flag or task states checked next. maxAgeMillis defaults to
                	// 86,400,000 ms (24 h).
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Note that this can take some time, so only complete() the task if we really finished it.
                	if( cancelled /* set by onStartCommand() */
                			|| ((playlistStore != null) && playlistStore.isCancelled()) // cancellation indicated by the PlaylistFile instance
                				|| ((playlistExpander != null) && playlistExpander.isCancelled()) // cancellation indicated by the PlaylistBuilder instance
                					) { // cancel any pending tasks
                		// playlistExpander may be left from an earlier EXPAND of this instance, so
                		// its cancelled state also ends this load. The flag is never cleared, so
                		// after a CANCEL every later LOAD or EXPAND of this instance reports
                		// cancelled.
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} 
                	// else we didn't explicitly cancel the task, so check loadPlaylist() status:
                	else if ( playlist != null) {
                		// Playlist object loaded successfully.
                		if(playlist != null) {
                			Intent loadedIntent = new Intent();
                			loadedIntent.setAction("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.PLAYLIST_LOADED");
    						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// The cache is set before the broadcast, so a receiver calling
    						// getCurrentPlaylist() sees the new playlist. The field is static
    						// despite the this. prefix.
    						this.currentPlaylist = playlist; // Notify other classes that we just loaded this playlist.
    						loadedIntent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME", filename);
    						sendBroadcast(loadedIntent);
    		    		}
                	} else {
                		// else need to notify everyone that the Playlist object didn't load successfully:
    					Intent notLoadedIntent = new Intent();
    					notLoadedIntent.setAction("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// Carries whatever status loadPlaylist() left, e.g. STALE or NOT_FOUND, so
    					// receivers can tell why nothing was loaded.
    					notLoadedIntent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.STATUS", status.name());
    					notLoadedIntent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME", filename);
    					sendBroadcast(notLoadedIntent);
                	}
                }
            } else
            if ("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.action.EXPAND".equals(action)) {
            	// Expand the basic playlist with tracks from string-array resources.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Verify that the currentPlaylist static property has been set:
            	Playlist playlist = null;
            	// Read once into a local so that a setCurrentPlaylist() from another thread cannot
            	// swap the base partway through the expansion.
            	final Playlist basePlaylist = currentPlaylist;
            	
            	if(basePlaylist != null) {
            		String filename = null;
            		String newPlaylistId = basePlaylist.getId();
            		// Get the raw res ids as ints:
                	int filesResId = 
                			intent.getIntExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titlesResId = 
                			intent.getIntExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptionsResId = 
                			intent.getIntExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypesResId = 
                			intent.getIntExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                	// Get the file name:
                    filename = intent.getStringExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME");
                	// saveAfter is 0 for an empty name. Otherwise it follows SAVE_AFTER_EXPANDING,
                	// which defaults to false. A null name reaches savePlaylist() only when that
                	// extra is true, and then ends as ERROR_SAVING.
                	int saveAfter = (("".equals(filename)) ? 0 : 1);
                	if( saveAfter == 1 ) {
                		// Assume that if there's no filename parameter, the caller doesn't want the resulting (expanded) Playlist object saved.
                		saveAfter = (intent.getBooleanExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0);
                	}


                	// Read once, so a cancel that comes after this check counts as one during the expansion.
                	final boolean cancelledBeforeExpanding = cancelled /* set by onStartCommand() */;
                	if( cancelledBeforeExpanding ) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, newPlaylistId);
                	} else {
                		if( basePlaylist != null ) {
                    		Resources r = this.getResources();
                    		if( r != null ) {
                    			// A new builder per expansion replaces any earlier one, so CANCEL
                    			// and onDestroy() reach the current expansion.
                    			this.playlistExpander = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getTitle());
            					if(playlistExpander != null) {
            						// Each of the four extras must name a string-array resource.
            						// The default 0 is never a valid resource id, so
            						// getStringArray() throws Resources.NotFoundException when an
            						// extra is missing.
            						String[] files = r.getStringArray(filesResId);
            						String[] titles = r.getStringArray(titlesResId);
            						String[] descriptions = r.getStringArray(descriptionsResId);
            						String[] trackTypes = r.getStringArray(trackTypesResId);
            						playlist = playlistExpander
                							.setDescription(basePlaylist.getDescription())
                							.setStartTime(basePlaylist.getStartTime())
                							.setEndTime(basePlaylist.getEndTime())
                							.setTracks(basePlaylist.getTracks())
                							.addTracks(files, titles, descriptions, trackTypes)
                							.build();
            					}

                    		}
                		}
                	}

                	
                	// Checked after build() because a CANCEL can arrive while the arrays are read.
                	// A cancelled expansion is reported as cancelled even if build() returned a
                	// playlist.
                	if( cancelledBeforeExpanding ) {
                		// A cancel that came before the expansion has been reported above.
                	} else
                	if( cancelled || (playlistExpander != null && playlistExpander.isCancelled()) ) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, newPlaylistId);
                	} else
                	if ( playlist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                		
                		if(playlist != null) {
                			Intent expandedIntent = new Intent();
                			expandedIntent.setAction("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// The cache is set before the broadcast, so receivers reading
    						// getCurrentPlaylist() get the expanded playlist.
    						this.currentPlaylist = playlist; // Notify other classes that we just expanded this playlist.
    						expandedIntent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.getId() );
    						sendBroadcast(expandedIntent);
    		    		}
                		
                		// Saving comes after the EXPANDED broadcast, so the stored status moves
                		// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                		if( saveAfter == 1 ) {
                			// This will also setStatus(PlaylistStatus.SAVING);
                			this.savePlaylist(playlist, filename);
                		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, newPlaylistId);
                	} // end else playlist not expanded properly
            	} else { // end currentPlaylist == null
            		// There is no base playlist, so there is nothing to expand and no id to
            		// report.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else // end expand playlist
            if ("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.action.SAVE".equals(action)) {
            	// Saves whatever currentPlaylist holds now. A null playlist or a missing name ends
            	// as ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	// Assume the Playlist object to save is the static property, currentPlaylist
            	this.savePlaylist(currentPlaylist, intent.getStringExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME"));
            } else
            if ("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand().
            }
        }
    } 


    /**
     * Handles the cancel action right away, before it reaches the worker queue:
     * marks the service as cancelled, cancels any running tasks and stops the service.
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if ("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// Runs on the main thread as soon as the intent arrives, while onHandleIntent()
				// may still be busy with an earlier one. The CANCEL intent still goes to super and
				// is queued, where onHandleIntent() ignores it.
				cancelled = true;
	   			if( playlistStore != null ) { playlistStore.taskStatus = TaskStatus.CANCELLED; }
	   			if( playlistExpander != null ) { playlistExpander.cancel(); }
	   			
				// Stopping leads to onDestroy(), which cancels the tasks again and ends the
				// worker, so intents still waiting in the queue may not be handled.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Convenience method for broadcasting errors and cancellations.
	 * @param filename
	 * @param newPlaylistId This is a potential Playlist.id rather than PlaylistInfo.id
	 */
	private void broadcastError(String filename, String newPlaylistId) {
    	Intent errorIntent = new Intent();
		errorIntent.setAction("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS always comes from the current status, so callers set it first. FILENAME and
		// PLAYLIST_ID are added only when non-null.
		errorIntent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.STATUS", status.name());
		if( filename != null ) {
			errorIntent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME", filename);
		}
		if( newPlaylistId != null ) {
			errorIntent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.PLAYLIST_ID", newPlaylistId);
		}
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Constructs a PlaylistFile instance and loads the playlist from the given file.
	 * The playlist is marked STALE and not returned if it is older than maxAgeMillis.
	 * @see PlaylistFile
	 * @param filename
	 * @param maxAgeMillis
	 * @return The loaded Playlist, or null if it was not found, stale, cancelled or could not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist loadedPlaylist = null; // null means not found
		// The new store replaces the previous one, so CANCEL and onDestroy() act on this load.
		this.playlistStore = new PlaylistFile();
		if( playlistStore != null ) {
			try {
				// The reference time is taken before load(), so the time spent loading does not
				// add to the file's age.
				long refMs = System.currentTimeMillis();
				
				playlistStore.load(Audio60910_PlaylistManager.this, filename);
				if( playlistStore.isCancelled() ) {
					// nothing loaded
				} else if( playlistStore.isFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// initialize loadedPlaylist
					long fileAgeMillis = refMs - playlistStore.timestamp;
					// A maxAgeMillis of 0 or less turns the check off. Example: refMs 90,000,000
					// and timestamp 1,000,000 give an age of 89,000,000 ms, above the 86,400,000
					// default, so STALE. A timestamp later than refMs gives a negative age, which
					// is also STALE.
					if( maxAgeMillis > 0L && ( fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis ) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Now return the local variable.
		return loadedPlaylist;
	}

	/**
	 * Static (convenience) method which may be used by other classes to read the status value 
	 * from the shared preferences file for this service 
	 * when the caller doesn't have access to this service.
	 * @see Audio60910_PlaylistManager#getSharedPreferences(String, int)
	 * @return Will return PlaylistStatus.UNKNOWN if no status is set.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.garvalix.tajwidmp3.Audio60910.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored value must be a PlaylistStatus name, since valueOf() throws
				// IllegalArgumentException for any other string. The value persists across
				// processes, so a status left by an unfinished task stays until the next
				// setStatus().
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Sets the Audio60910_PlaylistManager.currentPlaylist static property, making it accessible to other classes for playback, etc.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio60910_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Uses a PlaylistFile instance to write the given Playlist to the named file.
	 * 
	 * Called for the save action and after expanding when saving was requested.
	 * 
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty name, or a null playlist, ends as ERROR_SAVING. broadcastError() leaves
		// FILENAME out when it is null.
		if( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else
		{
			setStatus(PlaylistStatus.SAVING); // should always be this status, but setting explicitly, anyway

			// Replaces the store so that CANCEL sees the save. onDestroy() leaves it alone while
			// the status is SAVING.
			this.playlistStore = new PlaylistFile(playlist);
			if( this.playlistStore != null ) {
				try {
					this.playlistStore.save(Audio60910_PlaylistManager.this, filename);

					// SAVED and its broadcast are reached only when save() returns without
					// throwing.
					setStatus(PlaylistStatus.SAVED);
            		
            		Intent savedIntent = new Intent();
            		savedIntent.setAction("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.PLAYLIST_SAVED");
    				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				savedIntent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME", filename);
    				sendBroadcast(savedIntent);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} // end try
			} 
		} // end else playlist and filename are valid 
	} 

	private void setStatus(PlaylistStatus status) {
		this.status = status; // Save this for quick reference.
		final SharedPreferences prefs = getSharedPreferences("com.garvalix.tajwidmp3.Audio60910.PlaylistManager", Context.MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus() in another component sees the new
				// value as soon as this returns. The volatile field holds the same value for the
				// broadcasts.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns whether the PlaylistStatus value obtained via the readStatus method is
	 * PlaylistStatus.EXPANDING
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, so callers need only a context, not a reference to the
		// service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether the PlaylistStatus value obtained via the readStatus method is
	 * PlaylistStatus.LOADING
	 * or
	 * PlaylistStatus.EXPANDING
	 * @param context
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return( (status == PlaylistStatus.LOADING ) 
				|| (status == PlaylistStatus.EXPANDING )
				);
	}
	
	/**
	 * Returns whether the PlaylistStatus value obtained via the readStatus method is
	 * PlaylistStatus.SAVING
	 * or
	 * PlaylistStatus.EXPANDING
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return( (status == PlaylistStatus.SAVING )
				|| (status == PlaylistStatus.EXPANDING ) 
				);
	}

}
