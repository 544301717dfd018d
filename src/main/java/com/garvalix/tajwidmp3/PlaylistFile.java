/*
 * Reads and writes a Playlist as one JSON object in the app's private files, mapping each field
 * and track to a key and restoring enums by name. load and save move the state from RUNNING to
 * DONE or FAILED. setState writes state and taskStatus together, so code that checks either one
 * sees the same value. A CANCELLED set from outside is honoured at load's checks and keeps both
 * methods from marking DONE.
 */
package com.garvalix.tajwidmp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A playlist stored as a JSON file in the app's files, with the state of the task reading or
 * writing it. A manager sets state (or taskStatus) to CANCELLED from the main thread while the
 * worker reads.
 */
public class PlaylistFile {
	// Written from the main thread to cancel; the two names are one state.
	public volatile TaskState state = TaskState.PENDING;
	/**
	 * setState keeps this in step by constant name, so TaskStatus needs a constant for each
	 * TaskState that setState writes.
	 */
	public volatile TaskStatus taskStatus = TaskStatus.PENDING;
	/**
	 * The file's save time (its last modification), in epoch milliseconds, set by load.
	 */
	public long timestamp;
	/**
	 * With the no-argument constructor this is null until a load parses a file.
	 */
	private Playlist playlist;

	public PlaylistFile() {
	}

	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the playlist from the named file. A missing file throws FileNotFoundException and an
	 * unreadable one IOException; a file that is no playlist ends failed, a cancel ends it
	 * cancelled, neither throwing.
	 */
	public void load(Context context, String filename) throws IOException {
		// A cancel before loading returns before the file is opened.
		if (isCancelled()) {
			return;
		}
		setState(TaskState.RUNNING);
		// A missing file throws here, before any byte is read.
		InputStream in = context.openFileInput(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// The whole file is gathered into memory in 8 KB chunks before anything is parsed.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
		} catch (IOException e) {
			setState(TaskState.FAILED);
			// The error is rethrown after the state is set to FAILED, and finally closes the
			// stream either way.
			throw e;
		} finally {
			in.close();
		}
		timestamp = context.getFileStreamPath(filename).lastModified();
		// A cancel during the read returns without parsing, and the state stays CANCELLED.
		if (isCancelled()) {
			return;
		}
		try {
			// A missing required key (startTime, endTime, currentIndex, startTrack,
			// currentPosition, tracks, order or sourceType) also throws JSONException, which ends
			// the load FAILED.
			playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
		} catch (JSONException e) {
			e.printStackTrace();
			setState(TaskState.FAILED);
			// The playlist keeps its earlier value when parsing fails.
			return;
		}
		if (!isCancelled()) {
			setState(TaskState.DONE);
		}
	}

	/**
	 * Writes the playlist to the named file, replacing it.
	 */
	public void save(Context context, String filename) throws IOException {
		// Unlike load, save makes no cancel check before it starts.
		setState(TaskState.RUNNING);
		byte[] bytes;
		try {
			// The JSON is built before the file is opened, so a JSONException leaves the existing
			// file untouched.
			bytes = toJson(playlist).toString().getBytes("UTF-8");
		} catch (JSONException e) {
			setState(TaskState.FAILED);
			// JSONException is wrapped, so callers catch a single exception type.
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any existing content of the file.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(bytes);
		} catch (IOException e) {
			setState(TaskState.FAILED);
			throw e;
		} finally {
			out.close();
		}
		if (!isCancelled()) {
			setState(TaskState.DONE);
		}
	}

	/**
	 * The playlist read by load (or given to the constructor).
	 */
	public Playlist getPlaylist(Context context) {
		return playlist;
	}

	public boolean isCancelled() {
		// Either field counts, since outside code may set only one of them to CANCELLED.
		return (state == TaskState.CANCELLED) || (taskStatus == TaskStatus.CANCELLED);
	}

	public boolean isFailed() {
		return state == TaskState.FAILED;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	private void setState(TaskState value) {
		state = value;
		// Example: FAILED maps to TaskStatus.FAILED by name. A TaskState with no TaskStatus
		// constant of the same name makes valueOf throw.
		taskStatus = TaskStatus.valueOf(value.name());
	}

	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONObject json = new JSONObject();
		// A null value leaves the key out.
		json.put("id", playlist.id);
		json.put("title", playlist.title);
		json.put("folder", playlist.folder);
		json.put("type", playlist.type);
		json.put("description", playlist.description);
		json.put("startTime", playlist.startTime);
		json.put("endTime", playlist.endTime);
		json.put("owner", playlist.owner);
		// name() turns a null mode into null, so the key is left out and fromJson keeps the
		// Playlist default.
		json.put("expandMode", name(playlist.expandMode));
		json.put("playlistMode", name(playlist.playlistMode));
		json.put("repeatMode", name(playlist.repeatMode));
		json.put("playerState", name(playlist.playerState));
		json.put("currentIndex", playlist.currentIndex);
		json.put("startTrack", playlist.startTrack);
		json.put("currentPosition", playlist.currentPosition);
		// The order array is saved as it is, so a shuffle order survives the round trip.
		JSONArray order = new JSONArray();
		for (int index : playlist.order) {
			order.put(index);
		}
		json.put("order", order);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : playlist.items) {
			JSONObject track = new JSONObject();
			track.put("uri", item.getUri());
			track.put("title", item.getTitle());
			track.put("description", item.getDescription());
			track.put("sourceType", item.getSourceType().name());
			track.put("artist", item.artist);
			track.put("album", item.album);
			track.put("year", item.year);
			track.put("language", item.language);
			track.put("speaker", item.speaker);
			track.put("book", item.book);
			tracks.put(track);
		}
		json.put("tracks", tracks);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		// Fields are filled directly rather than through PlaylistBuilder, so nothing is expanded
		// and the order is not rebuilt.
		Playlist playlist = new Playlist();
		playlist.id          = string(json, "id");
		playlist.title       = string(json, "title");
		playlist.folder      = string(json, "folder");
		playlist.type        = string(json, "type");
		playlist.description = string(json, "description");
		playlist.startTime   = json.getLong("startTime");
		playlist.endTime     = json.getLong("endTime");
		playlist.owner       = string(json, "owner");
		// The four enum keys are optional, but a value that is not a constant name makes valueOf
		// throw IllegalArgumentException.
		if (json.has("expandMode")) {
			playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
		}
		if (json.has("playlistMode")) {
			playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
		}
		if (json.has("repeatMode")) {
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		}
		if (json.has("playerState")) {
			playlist.playerState = PlayerState.valueOf(json.getString("playerState"));
		}
		playlist.currentIndex    = json.getInt("currentIndex");
		playlist.startTrack      = json.getInt("startTrack");
		playlist.currentPosition = json.getInt("currentPosition");
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"), string(track, "description"),
					AudioSourceType.valueOf(track.getString("sourceType")));
			item.artist   = string(track, "artist");
			item.album    = string(track, "album");
			item.year     = string(track, "year");
			item.language = string(track, "language");
			item.speaker  = string(track, "speaker");
			item.book     = string(track, "book");
			playlist.items.add(item);
		}
		// The stored order is used as saved; its length is not checked against the number of
		// tracks.
		JSONArray order = json.getJSONArray("order");
		playlist.order = new int[order.length()];
		for (int i = 0; i < order.length(); i++) {
			playlist.order[i] = order.getInt(i);
		}
		return playlist;
	}

	private static String name(Enum<?> value) {
		return (value != null) ? value.name() : null;
	}

	private static String string(JSONObject json, String key) throws JSONException {
		// An absent key gives null, which matches toJson leaving null fields out.
		return json.has(key) ? json.getString(key) : null;
	}
}
