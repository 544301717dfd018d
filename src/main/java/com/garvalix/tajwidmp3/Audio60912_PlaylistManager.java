/*
 * Runs playlist work on the single worker thread of an IntentService, one queued intent at a time.
 * LOAD reads a file into the static loadedPlaylist, EXPAND rebuilds that playlist from four string
 * array resources, and SAVE writes it out, optionally right after an expansion. Each step stores
 * its PlaylistStatus through setStatus before it broadcasts. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it sets volatile flags and cancels the current
 * PlaylistFile or PlaylistBuilder, which the worker thread checks afterwards.
 */
package com.garvalix.tajwidmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
    Loads a Playlist from a file, expands it with titles, descriptions, filenames and track types
    taken from string array resources, and saves it to a file.

    The current status is stored in the shared preferences and every result is sent as a broadcast.
    The loaded or expanded Playlist can be fetched with getPlaylist().
*/

public class Audio60912_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by service instances in the process. A successful LOAD or EXPAND and
     * setPlaylist write it; EXPAND, SAVE and getPlaylist read it. While it is null, EXPAND reports
     * ERROR_EXPANDING and SAVE reports ERROR_SAVING.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it on the worker thread, and onDestroy reads it on the
     * main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Loads or saves the playlist file; its state can be set to cancelled.
    private volatile PlaylistFile playlistFile;
    // Expands the playlist; it can be cancelled.
    private volatile PlaylistBuilder expander;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing in this
     * class sets it back to false, so once set, every later LOAD or EXPAND handled by the same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name given to IntentService is used for its worker thread.
     */
    public Audio60912_PlaylistManager() {
        super("Audio60912_PlaylistManager");
    }

    /**
     * May return null, or a playlist left by an earlier service instance in the same process.
     */
    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    /** Loads a Playlist from a file.
     * @param filename The Playlist file
     * @param maxAge If it gets older than this (and maxAge is positive), don't load it.
     * @return The Playlist if the load was successful, otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age does not grow by however long the
                // read took.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load sets no status here and returns null; the caller detects the
                // cancel through playlistFile.isCancelled().
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A maxAge of zero or less turns the check off, and a timestamp in the future
                    // gives a negative age that also counts as stale. Example: with maxAge
                    // 86400000 and a file stamped 90000000 ms before now, age exceeds maxAge, so
                    // STALE is stored and null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status that setStatus persisted, so any context can query it whether or not the
     * service is running, and it keeps the last value written after the service stops. UNKNOWN is
     * returned when nothing has been stored. Enum.valueOf throws IllegalArgumentException for a
     * stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.garvalix.tajwidmp3.Audio60912.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",  PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * A playlist set here is the one that later EXPAND and SAVE intents work on.
     */
    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an ERROR broadcast
     * without touching any file. On success SAVED is stored before PLAYLIST_SAVED is sent, so a
     * receiver calling readStatus already sees SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.garvalix.tajwidmp3.Audio60912.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so the new status is persisted before
     * the caller broadcasts. Callers set the status before broadcastError because that method
     * reads the field.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sharedPreferences = getSharedPreferences("com.garvalix.tajwidmp3.Audio60912.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is whatever setStatus stored last. FILENAME and PLAYLIST_ID are added only
     * when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.tajwidmp3.Audio60912.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers go only by the persisted status, not by whether the service is actually
     * running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /* Cancels a load or an expansion that is still queued or running. A save is left to finish. */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Only a pending or running task is marked, so a finished load or save keeps its own
            // state.
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garvalix.tajwidmp3.Audio60912.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so even a missing filename
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME");
                // One day by default
                final long maxAge = intent.getLongExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a load that finished but was
                    // cancelled meanwhile still reports CANCELLED_LOADING and stores no playlist.
                    // The expander tested here can only be one left by an earlier EXPAND on this
                    // instance.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garvalix.tajwidmp3.Audio60912.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced only on success; a failed, stale or cancelled
                            // load leaves the previous playlist in place.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garvalix.tajwidmp3.Audio60912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty FILENAME extra is never tried; it goes straight to
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.garvalix.tajwidmp3.Audio60912.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    // The id is taken before expansion, so the error broadcasts below still carry
                    // it after playlist has been set to null.
                    playlistId = playlist.getId();
                    // A missing extra gives resource id 0, and getStringArray throws
                    // Resources.NotFoundException for that id.
                    final int filesResId = intent.getIntExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME");
                    boolean saveAfter = false;
                    // A null filename passes this test too, and savePlaylist then answers it with
                    // ERROR_SAVING; only an empty string turns saving off.
                    if (! "".equals(filename)) {
                        saveAfter = intent.getBooleanExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // Read once, so a cancel that comes after this check counts as one during the expansion.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the loaded playlist's id and title; the
                            // chain below copies its description, current item, position and
                            // repeat mode, then sets the items from the four arrays.
                            expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlist = expander.description(playlist.getDescription()).currentItem(playlist.getCurrentItem())
                                        .currentPosition(playlist.getCurrentPosition()).repeatMode(playlist.getRepeatMode())
                                        .items(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    if (cancelledBeforeExpanding) {
                        // A cancel that came before the expansion has been reported above.
                    } else if (cancelled || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garvalix.tajwidmp3.Audio60912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread after PLAYLIST_EXPANDED is sent,
                        // so a successful run broadcasts PLAYLIST_EXPANDED then PLAYLIST_SAVED
                        // while the status moves EXPANDED, SAVING, SAVED.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist was loaded, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garvalix.tajwidmp3.Audio60912.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before savePlaylist checks its input; savePlaylist then stores
                // SAVING again, or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.garvalix.tajwidmp3.Audio60912.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is handed to IntentService, so a
            // cancel reaches the load, expansion or save in progress instead of waiting in the
            // queue behind it.
            if ("com.garvalix.tajwidmp3.Audio60912.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    // Mark the running load or save as cancelled
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any still pending or
                // running task again.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to IntentService; if it reaches onHandleIntent,
        // nothing is done there.
        return super.onStartCommand(intent, flags, startId);
    }
}
