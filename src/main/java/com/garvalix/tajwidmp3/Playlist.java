/*
 * Keeps the tracks by list index and moves a current index through them. In SHUFFLE mode, moving
 * goes through the order array, which maps play positions to item indexes; in SEQUENTIAL mode the
 * position is the index itself. position and indexAt translate between the two, and moveToNext and
 * moveToPrevious apply the repeat mode at the ends. Whenever items change, order must be rebuilt
 * with resetOrder or shuffle, as PlaylistBuilder.build does. The fields are package-visible, so
 * the builder and PlaylistFile fill them directly.
 */
package com.garvalix.tajwidmp3;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a shuffle order, its modes and the player's
 * state. Built by PlaylistBuilder, stored as JSON by PlaylistFile, and shared by reference
 * between a screen, its playlist manager and AudioService.
 */
public class Playlist {
	/**
	 * The one random source of the shuffle orders. resetTracker() replaces it, so the orders made
	 * after a screen reconciles its playlist with the service's do not follow from earlier ones.
	 */
	private static Random random = new Random();

	// Identity of the logical list: the same for a reloaded or expanded copy.
	String id;
	String title;
	// Asset folder, e.g. "Audio60410/playlist_459540_503402_60410"; may be null or empty.
	String folder;
	String type;
	String description;
	long startTime;
	long endTime;
	String owner;
	/**
	 * These defaults apply to a new playlist, and PlaylistFile keeps them when the stored JSON
	 * lacks the mode keys.
	 */
	ExpandMode expandMode = ExpandMode.AUTOMATIC;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlayerState playerState = PlayerState.Stopped;
	/**
	 * getTracks hands out only a read-only view of this list; code in the package edits it
	 * directly.
	 */
	final List<AudioItem> items = new ArrayList<AudioItem>();
	// -1 means no current track.
	int currentIndex = -1;
	int startTrack;
	// Play position in the current track, in milliseconds.
	int currentPosition;
	// Shuffle order: a permutation of the item indexes, followed while the mode is SHUFFLE.
	int[] order = new int[0];

	/**
	 * Package-private, so instances come from PlaylistBuilder or PlaylistFile.
	 */
	Playlist() {
	}

	/**
	 * True when some track of the arrays has the type "playlist" and a file, which expands into
	 * further tracks: the screen then loads and expands the playlist through its manager.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length; i++) {
			// The i < files.length test lets the files array be shorter than the types array. For
			// example, types {"asset","playlist"} with files {"a.mp3",""} returns false, because
			// the playlist entry has an empty file.
			if ("playlist".equals(types[i]) && (i < files.length) && (files[i].length() > 0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before a screen reconciles its playlist with the service's one.
	 */
	public static void resetTracker() {
		random = new Random();
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	/**
	 * Null when the index is out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The URI of item index (the cache key), or null when the index is out of range.
	 */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.getUri() : null;
	}

	public List<AudioItem> getTracks() {
		// The view follows later changes to items but cannot change them itself.
		return Collections.unmodifiableList(items);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// No range check is made. Any value outside 0..size-1 behaves as no current track in
		// getCurrentItem, moveToNext and moveToPrevious.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 test makes isCurrentIndex(-1) false even when there is no current track.
		return (currentIndex != -1) && (index == currentIndex);
	}

	/**
	 * Null when there is no current track.
	 */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The first index of the same track (AudioItem.isSameTrack), or -1.
	 */
	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSameTrack(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The first index of a track with this URI, or -1.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, so the result is always -1.
			if ((uri != null) && uri.equals(items.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same logical list: the same id, which a reloaded or an expanded copy keeps. False for null.
	 */
	public boolean matches(Playlist other) {
		// Two playlists with null ids never match, not even a playlist compared with itself.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	public boolean isSameObject(Object other) {
		return this == other;
	}

	/**
	 * Same shuffle order, so shuffling one of the two is needed only when this is false.
	 */
	public boolean hasSameOrder(Playlist other) {
		// Two playlists with empty orders count as having the same order.
		return (other != null) && Arrays.equals(order, other.order);
	}

	/**
	 * Makes a new shuffle order on each call. The current track comes first, so that moving on
	 * from it reaches every other track before an end.
	 */
	public void shuffle() {
		// Starts from 0..n-1, sized to the present items, so every index appears exactly once.
		resetOrder();
		// Fisher-Yates shuffle: each position from the end swaps with a random position in 0..i,
		// so every permutation is equally likely.
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// Swaps the current index into position 0. For example, with currentIndex 1, {2,0,1}
		// becomes {1,0,2}. When currentIndex is -1 or not in the order, nothing moves.
		for (int i = 1; i < order.length; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
	}

	// Sets the listed order, the one kept while the mode is SEQUENTIAL.
	void resetOrder() {
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/**
	 * Moves to the next track of the current order. A track that ended (AUTOMATIC) with repeat
	 * ONE_TRACK stays current; at the last track the playlist wraps unless repeat is OFF, in which
	 * case it stays and false is returned. With no current track, the first one becomes current.
	 */
	public boolean moveToNext(AdvanceMode advanceMode) {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		// An automatic advance under ONE_TRACK keeps the same index, so the track plays again. A
		// manual next still moves on.
		if ((advanceMode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
			return true;
		}
		// Example: order {3,0,2,1} in SHUFFLE with currentIndex 2. The position is 2, next is 3,
		// and indexAt(3) makes item 1 current.
		int next = isValidIndex(currentIndex) ? position(currentIndex) + 1 : 0;
		// Any repeat mode other than OFF wraps to the first position of the order. Under OFF,
		// currentIndex is left unchanged.
		if (next == size) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			next = 0;
		}
		currentIndex = indexAt(next);
		return true;
	}

	/**
	 * Moves to the previous track of the current order. At the first track the playlist wraps
	 * unless repeat is OFF, in which case it stays and false is returned. With no current track,
	 * the last one becomes current.
	 */
	public boolean moveToPrevious() {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		// With no valid current track, the search starts from the last position. ONE_TRACK gets no
		// special case here.
		int previous = isValidIndex(currentIndex) ? position(currentIndex) - 1 : size - 1;
		// Example: currentIndex 0 in SEQUENTIAL gives -1. Under OFF the call returns false;
		// otherwise item size-1 becomes current.
		if (previous < 0) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			previous = size - 1;
		}
		currentIndex = indexAt(previous);
		return true;
	}

	// Position of an item index in the play order (its shuffle position while shuffling).
	private int position(int index) {
		// This is a linear search over order, so it costs O(n) per move while shuffling.
		if (playlistMode == PlaylistMode.SHUFFLE) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == index) {
					return i;
				}
			}
		}
		// This line is reached in SEQUENTIAL mode, and also when the index is absent from order;
		// the index then serves as its own position.
		return index;
	}

	// Item index at a position of the play order.
	private int indexAt(int position) {
		// In SHUFFLE mode, order must cover positions 0..size-1, so it has to be rebuilt after the
		// items change.
		return (playlistMode == PlaylistMode.SHUFFLE) ? order[position] : position;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getFolder() {
		return folder;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getStartTrack() {
		return startTrack;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode playlistMode) {
		// This does not touch order. After build in SEQUENTIAL mode, order holds 0..n-1, so
		// SHUFFLE plays in list order until shuffle() is called.
		this.playlistMode = playlistMode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}
}
