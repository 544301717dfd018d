/*
 * Every setter writes straight into one Playlist, and build() then completes it. It fills a
 * missing id, folder or title from the others, replaces each PLAYLIST track with the tracks read
 * from its M3U, finds the current track again and makes the play order. A cancel is checked before
 * the build, between M3U lines and after the expansion, and any of these makes build() return
 * null. The application context is static and shared, so asset M3Us can be opened only after some
 * builder has been made from a Context.
 */
package com.garvalix.tajwidmp3;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a Playlist. Screens build from a Context and the four resource arrays of their tracks;
 * the playlist managers build from the id and title of the playlist they expand. build() expands
 * each "playlist" track into the tracks of its M3U file. A manager runs build() on its worker
 * thread and may cancel() it from the main thread, hence the volatile state.
 */
public class PlaylistBuilder {
	/**
	 * Application context taken by PlaylistBuilder(Context), which a screen always builds before
	 * it sends EXPAND; the managers' builders open asset M3Us through it.
	 */
	private static Context appContext;

	/**
	 * build() returns this same object, not a copy. Setters called after build() change the
	 * returned playlist.
	 */
	private final Playlist playlist = new Playlist();
	// Current item and position to restore after the build (Audio60912_PlaylistManager).
	private AudioItem currentItem;
	/**
	 * PENDING until build() starts, then RUNNING, and finally DONE, FAILED or CANCELLED.
	 */
	private volatile TaskState state = TaskState.PENDING;
	// Set only by cancel() and never cleared.
	private volatile boolean cancelled;

	/**
	 * Screens: the id and title come from the folder given to setPath.
	 */
	public PlaylistBuilder(Context context) {
		// Each screen builder overwrites the shared context. The application context is kept
		// rather than the screen because it outlives any one screen.
		appContext = context.getApplicationContext();
	}

	/**
	 * Managers: id and title of the playlist being expanded; the folder is the id.
	 */
	public PlaylistBuilder(String id, String title) {
		// The folder stays null here, so build() copies the id into it, and relative M3U entries
		// then open under that asset path.
		playlist.id    = id;
		playlist.title = title;
	}

	public PlaylistBuilder setPath(String folder) {
		playlist.folder = folder;
		return this;
	}

	/**
	 * Appends the tracks of four parallel string arrays: files, titles, descriptions and track
	 * types.
	 */
	public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
	}

	/**
	 * Appends one track per file; a type names the source ("asset", "remote", "stream",
	 * "playlist").
	 */
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// titles, descriptions and types are indexed by each file's position, so each array must
		// be at least as long as files; extra entries are ignored.
		for (int i = 0; i < files.length; i++) {
			// Types are upper-cased with the US locale so the device locale cannot change the
			// letters; "playlist" gives PLAYLIST. A name that is not an AudioSourceType constant
			// makes valueOf throw IllegalArgumentException.
			playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i],
					AudioSourceType.valueOf(types[i].toUpperCase(Locale.US))));
		}
		return this;
	}

	/**
	 * Replaces the tracks with those of the arrays.
	 */
	public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		playlist.items.clear();
		return addTracks(files, titles, descriptions, types);
	}

	public PlaylistBuilder items(String[] files, String[] titles, String[] descriptions, String[] types) {
		return withTracks(files, titles, descriptions, types);
	}

	/**
	 * Replaces the tracks with the given ones.
	 */
	public PlaylistBuilder setTracks(List<AudioItem> tracks) {
		playlist.items.clear();
		// Adds the given AudioItem objects themselves, so the list and the playlist share them.
		playlist.items.addAll(tracks);
		return this;
	}

	public PlaylistBuilder setExpandMode(ExpandMode expandMode) {
		playlist.expandMode = expandMode;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
		playlist.playlistMode = playlistMode;
		return this;
	}

	public PlaylistBuilder with(PlaylistMode playlistMode) {
		return setPlaylistMode(playlistMode);
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		playlist.repeatMode = repeatMode;
		return this;
	}

	public PlaylistBuilder with(RepeatMode repeatMode) {
		return setRepeatMode(repeatMode);
	}

	public PlaylistBuilder repeatMode(RepeatMode repeatMode) {
		return setRepeatMode(repeatMode);
	}

	public PlaylistBuilder with(int startTrack) {
		// Only stored; build() sets the current index from currentItem, not from this value.
		playlist.startTrack = startTrack;
		return this;
	}

	// Name of the class that built the playlist.
	public PlaylistBuilder setOwner(String owner) {
		playlist.owner = owner;
		return this;
	}

	public PlaylistBuilder setType(String type) {
		playlist.type = type;
		return this;
	}

	public PlaylistBuilder setDescription(String description) {
		playlist.description = description;
		return this;
	}

	public PlaylistBuilder description(String description) {
		return setDescription(description);
	}

	public PlaylistBuilder setStartTime(long startTime) {
		playlist.startTime = startTime;
		return this;
	}

	public PlaylistBuilder setEndTime(long endTime) {
		playlist.endTime = endTime;
		return this;
	}

	/**
	 * The built playlist's current track is this one's, found by item and then by URI.
	 */
	public PlaylistBuilder currentItem(AudioItem item) {
		// Looked up only after expansion, because expanding playlist tracks shifts the indexes of
		// the tracks after them.
		currentItem = item;
		return this;
	}

	public PlaylistBuilder currentPosition(int position) {
		playlist.currentPosition = position;
		return this;
	}

	/**
	 * Expands the "playlist" tracks and returns the playlist, or null when cancelled or when an
	 * M3U could not be read.
	 */
	public Playlist build() {
		// A cancel before the build leaves the state at the CANCELLED that cancel() set.
		if (cancelled) {
			return null;
		}
		state = TaskState.RUNNING;
		// id and folder each fill in the other, so a manager builder's folder is its id and a
		// screen builder's id is its folder. If both are null, both stay null.
		if (playlist.folder == null) {
			playlist.folder = playlist.id;
		}
		if (playlist.id == null) {
			playlist.id = playlist.folder;
		}
		if ((playlist.title == null) && (playlist.folder != null)) {
			// "Audio60410/playlist_459540_503402_60410" gives "playlist_459540_503402_60410".
			playlist.title = playlist.folder.substring(playlist.folder.lastIndexOf('/') + 1);
		}
		// Expanded tracks go into a new list, so an M3U that fails to read leaves items as they
		// were.
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		try {
			for (AudioItem item : playlist.items) {
				if (item.getSourceType() == AudioSourceType.PLAYLIST) {
					// The M3U's tracks take the place of the PLAYLIST entry. For example, [A, P
					// with two entries, B] becomes [A, P1, P2, B].
					tracks.addAll(readM3u(item.getUri()));
				}
				else {
					tracks.add(item);
				}
			}
		} catch (IOException e) {
			// A single unreadable M3U fails the whole build; tracks read before it are dropped.
			e.printStackTrace();
			state = TaskState.FAILED;
			return null;
		}
		playlist.items.clear();
		playlist.items.addAll(tracks);
		// If the current track is found neither as the same track nor by URI, currentIndex ends at
		// -1.
		if (currentItem != null) {
			playlist.currentIndex = playlist.indexOfItem(currentItem);
			if (playlist.currentIndex == -1) {
				playlist.currentIndex = playlist.indexOfUri(currentItem.getUri());
			}
		}
		// The item count may have changed, so the order is rebuilt here. In SHUFFLE mode the
		// restored current track also moves to the front.
		if (playlist.playlistMode == PlaylistMode.SHUFFLE) {
			playlist.shuffle();
		}
		else {
			playlist.resetOrder();
		}
		// On cancel, readM3u stops early and returns a partial list; this check discards that
		// result.
		if (cancelled) {
			state = TaskState.CANCELLED;
			return null;
		}
		state = TaskState.DONE;
		return playlist;
	}

	/**
	 * Reads the tracks of an M3U file: an http(s) URL, or an asset under the folder. An #EXTINF
	 * duration of -1 marks a live stream; other http(s) entries are remote files, relative ones
	 * assets. The #EXTINF text is the title, else the entry itself.
	 */
	private List<AudioItem> readM3u(String file) throws IOException {
		InputStream in;
		if (file.startsWith("http://") || file.startsWith("https://")) {
			HttpURLConnection connection = (HttpURLConnection)new URL(file).openConnection();
			// Any response code other than 200 throws, and build() then ends FAILED.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
			}
			in = connection.getInputStream();
		}
		else {
			// With a null or empty folder, the file name is used as the asset path as it is.
			String folder = playlist.folder;
			in = appContext.getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + file : file);
		}
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		// The playlist is decoded as UTF-8 whatever the source, and the reader is closed in the
		// finally below.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String title = null;
			boolean live = false;
			String line;
			// Checking the flag on every line lets a cancel stop a long M3U partway through.
			while (((line = reader.readLine()) != null) && !cancelled) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					// "#EXTINF:-1,Title": the duration ends at the comma or at the first attribute.
					int comma = line.indexOf(',');
					// Example: "#EXTINF:-1 tvg-id=x,Live" gives the duration text "-1 tvg-id=x";
					// splitting on whitespace leaves "-1", so live becomes true and the title is
					// "Live".
					String duration = ((comma < 0) ? line.substring(8) : line.substring(8, comma)).trim().split("\\s")[0];
					live  = "-1".equals(duration);
					title = (comma < 0) ? null : line.substring(comma + 1).trim();
				}
				else if ((line.length() > 0) && !line.startsWith("#")) {
					AudioSourceType sourceType;
					// A -1 duration marks the entry as a stream even when the entry is an http
					// URL.
					if (live) {
						sourceType = AudioSourceType.STREAM;
					}
					else if (line.startsWith("http://") || line.startsWith("https://")) {
						sourceType = AudioSourceType.REMOTE;
					}
					else {
						sourceType = AudioSourceType.ASSET;
					}
					// Without a non-empty #EXTINF title, the entry text itself becomes the title.
					tracks.add(new AudioItem(line, ((title != null) && (title.length() > 0)) ? title : line, null, sourceType));
					// Resetting both values keeps an entry without its own #EXTINF from inheriting
					// the title or live flag of the entry before it.
					title = null;
					live  = false;
				}
			}
		} finally {
			reader.close();
		}
		return tracks;
	}

	/**
	 * Called from the main thread while build() may run on a worker; build() then returns null.
	 */
	public void cancel() {
		// The flag is set before the state, so build() can see the cancel at its next check.
		cancelled = true;
		state = TaskState.CANCELLED;
	}

	// Stays true after build() returns.
	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}
}
