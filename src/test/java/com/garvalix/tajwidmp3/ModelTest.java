/*
 * Checks the playlist rules directly. The build helper makes n asset tracks in FOLDER with the
 * given repeat mode, and most tests then move through, look up, save and reload them. Tests are
 * independent. File tests use the Robolectric application's private storage. The M3U test serves
 * its lists from a local HTTP server on a free port and stops it in a finally block.
 */
package com.garvalix.tajwidmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * The playlist rules the screens, managers and service rest on: moving at the ends in each mode,
 * lookups, expansion of "playlist" tracks, the JSON file, and AudioItem through a Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
	/**
	 * Used as both the path and the id. The title is taken from its last segment.
	 */
	private static final String FOLDER = "Audio60410/playlist_459540_503402_60410";

	/**
	 * For example, build(3, ...) gives files t0.ogg to t2.ogg, titles "Track 0" to "Track 2",
	 * descriptions "About 0" to "About 2", and all types "asset".
	 */
	private Playlist build(int size, RepeatMode repeatMode) {
		String[] files = new String[size];
		String[] titles = new String[size];
		String[] descriptions = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".ogg";
			titles[i] = "Track " + i;
			descriptions[i] = "About " + i;
			types[i] = "asset";
		}
		return new PlaylistBuilder(RuntimeEnvironment.getApplication()).setPath(FOLDER)
				.addTracks(files, titles, descriptions, types).setRepeatMode(repeatMode).build();
	}

	@Test
	public void sequentialEndsFollowTheRepeatMode() {
		Playlist off = build(3, RepeatMode.OFF);
		// A new playlist has no current track, so the first move lands on index 0.
		assertTrue(off.moveToNext(AdvanceMode.MANUAL));
		assertEquals(0, off.getCurrentIndex());
		assertFalse(off.moveToPrevious());
		assertEquals(0, off.getCurrentIndex());
		off.setCurrentIndex(2);
		// With OFF, the last track refuses both a manual and an automatic move, and the index
		// stays 2.
		assertFalse(off.moveToNext(AdvanceMode.MANUAL));
		assertFalse(off.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(2, off.getCurrentIndex());
		assertTrue(off.moveToPrevious());
		assertEquals(1, off.getCurrentIndex());

		Playlist all = build(3, RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps from 2 to 0 going forward and from 0 to 2 going back.
		assertTrue(all.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.moveToPrevious());
		assertEquals(2, all.getCurrentIndex());

		Playlist one = build(3, RepeatMode.ONE_TRACK);
		one.setCurrentIndex(2);
		// ONE_TRACK repeats the track on an automatic advance, but a manual move wraps from 2 to 0
		// like ALL_TRACKS.
		assertTrue(one.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(2, one.getCurrentIndex());
		assertTrue(one.moveToNext(AdvanceMode.MANUAL));
		assertEquals(0, one.getCurrentIndex());
		assertTrue(one.moveToPrevious());
		assertEquals(2, one.getCurrentIndex());
	}

	@Test
	public void shuffleOrderIsFollowedAndRenewed() {
		Playlist playlist = build(5, RepeatMode.OFF);
		playlist.setCurrentIndex(3);
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		// The shuffled order starts at the current track, which is why walk[0] is 3.
		playlist.shuffle();
		// The walk from the current track visits every track once, then stops at the end.
		int[] walk = new int[5];
		walk[0] = playlist.getCurrentIndex();
		Set<Integer> seen = new HashSet<Integer>();
		seen.add(walk[0]);
		for (int i = 1; i < 5; i++) {
			assertTrue(playlist.moveToNext(AdvanceMode.MANUAL));
			walk[i] = playlist.getCurrentIndex();
			seen.add(walk[i]);
		}
		assertEquals(5, seen.size());
		assertFalse(playlist.moveToNext(AdvanceMode.MANUAL));
		// Going back retraces the walk in reverse. From walk[0], the start of the order, a further
		// move back fails.
		for (int i = 3; i >= 0; i--) {
			assertTrue(playlist.moveToPrevious());
			assertEquals(walk[i], playlist.getCurrentIndex());
		}
		assertFalse(playlist.moveToPrevious());
		assertEquals(3, walk[0]);

		playlist.setCurrentIndex(walk[4]);
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the last shuffled track wraps to the start of the order, and moving back
		// returns to it.
		assertTrue(playlist.moveToNext(AdvanceMode.MANUAL));
		assertEquals(walk[0], playlist.getCurrentIndex());
		assertTrue(playlist.moveToPrevious());
		assertEquals(walk[4], playlist.getCurrentIndex());
		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		assertTrue(playlist.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(walk[4], playlist.getCurrentIndex());

		// A sequential copy has another order (the shuffled one starts with track 3).
		Playlist sequential = build(5, RepeatMode.OFF);
		assertFalse(playlist.hasSameOrder(sequential));
		assertTrue(playlist.hasSameOrder(playlist));
		Set<String> orders = new HashSet<String>();
		// order is read directly from the field. The test fails only if all 20 shuffles give the
		// same order.
		for (int i = 0; i < 20; i++) {
			sequential.shuffle();
			orders.add(java.util.Arrays.toString(sequential.order));
		}
		assertTrue(orders.size() > 1);
	}

	@Test
	public void lookupsAndIdentity() {
		Playlist playlist = build(3, RepeatMode.OFF);
		// The id is the whole path, and the title is its last segment.
		assertEquals(FOLDER, playlist.getId());
		assertEquals("playlist_459540_503402_60410", playlist.getTitle());
		assertEquals("t1.ogg", playlist.getUri(1));
		// Indices 3 and -1 are out of range for three tracks, so both give null.
		assertNull(playlist.getUri(3));
		assertNull(playlist.getItem(-1));
		assertFalse(playlist.isValidIndex(3));
		assertNull(playlist.getCurrentItem());
		assertFalse(playlist.isCurrentIndex(-1));
		playlist.setCurrentIndex(1);
		assertTrue(playlist.isCurrentIndex(1));

		Playlist copy = build(3, RepeatMode.OFF);
		AudioItem item = copy.getItem(2);
		// indexOfItem finds a track that belongs to another playlist. An item with the same URI
		// but another title is not found, so more than the URI is compared.
		assertEquals(2, playlist.indexOfItem(item));
		assertEquals(2, playlist.indexOfUri("t2.ogg"));
		assertEquals(-1, playlist.indexOfUri("t9.ogg"));
		assertEquals(-1, playlist.indexOfItem(new AudioItem("t2.ogg", "Other", null, AudioSourceType.ASSET)));
		assertTrue(AudioItem.isSameTrack(item, playlist.getItem(2)));
		assertFalse(AudioItem.isSameTrack(item, null));
		// matches compares content, while isSameObject compares identity, so the two copies match
		// but are different objects.
		assertTrue(playlist.matches(copy));
		assertFalse(playlist.isSameObject(copy));
		assertFalse(playlist.matches(null));
		assertFalse(playlist.matches(new PlaylistBuilder("Audio60910/x", "x").build()));
	}

	@Test
	public void expandsBundledAndServedM3u() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Only the Audio60872 arrays hold an expandable list, so Audio60410's arrays give false.
		assertTrue(Playlist.isExpandable(app, R.array.Audio60872_track_types, R.array.Audio60872_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio60410_track_types, R.array.Audio60410_track_files));

		// The screen's shell, then the manager's expansion from the resource arrays.
		Playlist shell = new PlaylistBuilder(app).setPath("Audio60872/playlist_459540_503402_60872").build();
		Playlist expanded = new PlaylistBuilder(shell.getId(), shell.getTitle())
				.withTracks(app.getResources().getStringArray(R.array.Audio60872_track_files),
						app.getResources().getStringArray(R.array.Audio60872_track_titles),
						app.getResources().getStringArray(R.array.Audio60872_track_descriptions),
						app.getResources().getStringArray(R.array.Audio60872_track_types)).build();
		assertEquals(3, expanded.size());
		assertTrue(expanded.getItem(0).isAsset());
		// matches holds between the shell and the expanded list, although only the latter was
		// given tracks.
		assertTrue(shell.matches(expanded));
		assertEquals(shell.getFolder(), expanded.getFolder());
		// Assets are opened at folder + "/" + uri. open throws if the file is absent, so this
		// proves the first track is bundled.
		app.getAssets().open(expanded.getFolder() + "/" + expanded.getUri(0)).close();

		// Binds to loopback on port 0, which lets the system choose a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// The entry with duration -1 becomes a live stream titled "Live". "Lesson" becomes a
			// cacheable track with a public URI. The blank line is skipped. The bare "local.ogg"
			// is taken as an asset titled with its own name. Together with a.ogg, this replaces
			// the "playlist" entry and gives 4 tracks.
			byte[] body = ("#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1/live\n"
					+ "#EXTINF:120,Lesson\nhttp://127.0.0.1/lesson.mp3\n\nlocal.ogg\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist remote = new PlaylistBuilder("id", "Remote").addTracks(new String[] { "a.ogg", base + "/list.m3u" },
					new String[] { "A", "L" }, new String[] { "", "" }, new String[] { "asset", "playlist" }).build();
			assertEquals(4, remote.size());
			assertEquals("A", remote.getItem(0).getTitle());
			assertTrue(remote.getItem(1).getSourceType().isLiveStream());
			assertEquals("Live", remote.getItem(1).getTitle());
			assertTrue(remote.getItem(2).isCacheable());
			assertTrue(remote.getItem(2).hasPublicUri());
			assertEquals("local.ogg", remote.getItem(3).getTitle());
			assertTrue(remote.getItem(3).isAsset());

			// A missing M3U fails the build; a cancelled builder builds nothing and stays cancelled.
			PlaylistBuilder missing = new PlaylistBuilder("id", "Missing").addTracks(new String[] { base + "/none.m3u" },
					new String[] { "N" }, new String[] { "" }, new String[] { "playlist" });
			// The server has no /none.m3u, so fetching it fails and build returns null.
			assertNull(missing.build());
			PlaylistBuilder cancelled = new PlaylistBuilder("id", "Cancelled");
			// A new builder is pending until it is built or cancelled.
			assertTrue(cancelled.isPending());
			cancelled.cancel();
			assertNull(cancelled.build());
			assertTrue(cancelled.isCancelled());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void fileRoundTripsThePlaylist() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Playlist playlist = build(4, RepeatMode.ALL_TRACKS);
		playlist.getItem(1).speaker = "Speaker";
		playlist.setCurrentIndex(1);
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		playlist.shuffle();
		playlist.setPlayerState(PlayerState.Paused);
		// Saves into the application's private file "model.json", which the load below reads back.
		new PlaylistFile(playlist).save(app, "model.json");

		PlaylistFile file = new PlaylistFile();
		file.load(app, "model.json");
		assertFalse(file.isFailed() || file.isCancelled() || file.isRunning());
		// The loaded timestamp must be within 60 seconds of now.
		assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 60000L);
		Playlist loaded = file.getPlaylist(app);
		assertTrue(loaded.matches(playlist));
		assertTrue(loaded.hasSameOrder(playlist));
		assertEquals(FOLDER, loaded.getFolder());
		assertEquals(playlist.getTitle(), loaded.getTitle());
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(PlaylistMode.SHUFFLE, loaded.getPlaylistMode());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals(PlayerState.Paused, loaded.getPlayerState());
		assertEquals(4, loaded.size());
		assertTrue(AudioItem.isSameTrack(playlist.getItem(3), loaded.getItem(3)));
		assertEquals("About 3", loaded.getItem(3).getDescription());
		assertEquals("Speaker", loaded.getItem(1).getSpeaker());

		// A missing file throws FileNotFoundException, while a file that is not JSON loads into
		// the failed state without throwing.
		try {
			new PlaylistFile().load(app, "absent.json");
			throw new AssertionError("absent file loaded");
		} catch (FileNotFoundException expected) {
		}
		try (OutputStream out = app.openFileOutput("bad.json", 0)) {
			out.write("not json".getBytes());
		}
		PlaylistFile bad = new PlaylistFile();
		bad.load(app, "bad.json");
		assertTrue(bad.isFailed());
		PlaylistFile cancelled = new PlaylistFile();
		// With the status set to CANCELLED before the call, the load ends cancelled and yields no
		// playlist.
		cancelled.taskStatus = TaskStatus.CANCELLED;
		cancelled.load(app, "model.json");
		assertTrue(cancelled.isCancelled());
		assertNull(cancelled.getPlaylist(app));
	}

	@Test
	public void audioItemThroughParcel() {
		AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "Title", "Description", AudioSourceType.REMOTE);
		item.artist = "Artist";
		item.book = "Book";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The position must be rewound to 0 before reading, or createFromParcel would start after
		// the written data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertTrue(AudioItem.isSameTrack(item, copy));
		assertEquals("Description", copy.getDescription());
		assertEquals("Artist", copy.getArtist());
		assertEquals("Book", copy.getBook());
		// A year that was never set comes back null.
		assertNull(copy.getYear());
	}

	@Test
	public void adapterMarksTheCurrentRow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = build(3, RepeatMode.OFF);
		playlist.setCurrentIndex(1);
		// The Audio60410 row layout holds the row_title and row_playing views read below.
		PlaylistAdapter adapter = new PlaylistAdapter(activity, playlist, R.layout.audio_list_row_audio60410);
		FrameLayout parent = new FrameLayout(activity);
		View current = adapter.getView(1, null, parent);
		assertEquals("Track 1", ((TextView)current.findViewById(R.id.row_title)).getText().toString());
		assertEquals(View.VISIBLE, current.findViewById(R.id.row_playing).getVisibility());
		// Rows that are not current keep the playing marker hidden.
		assertNotEquals(View.VISIBLE, adapter.getView(0, null, parent).findViewById(R.id.row_playing).getVisibility());
		assertEquals(playlist.getItem(2), adapter.getItem(2));
	}
}
