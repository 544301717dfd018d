/*
 * Drives the playlist-manager IntentServices directly. request builds each family's action
 * intents. handle runs onHandleIntent and reduces the broadcasts it caused to "ACTION STATUS"
 * strings. status reads the family's stored STATUS. checkManager's steps must run in their order,
 * because each one relies on the file, status and static playlist the previous step left. Every
 * step uses a newly built service, so only those three carry over. The last test runs an
 * Audio60872 screen and passes each manager intent it queues to a new manager. It then checks that
 * every result reaches the list and the bound AudioService.
 */
package com.garvalix.tajwidmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers run by hand: each intent goes straight to onHandleIntent (or CANCEL to
 * onStartCommand) of a created service, and the broadcasts it sent are read back.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
	/**
	 * Common prefix of the manager's extra keys, used both for the request extras and for the
	 * STATUS extra read from broadcasts.
	 */
	private static final String EXTRA = "com.garvalix.tajwidmp3.PlaylistManager.extra.";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * For example, request("Audio60410", "LOAD") gives the action
	 * "com.garvalix.tajwidmp3.Audio60410.PlaylistManager.action.LOAD" with FILENAME
	 * "Audio60410_playlist.json". That is the file the later steps age and overwrite.
	 */
	private static Intent request(String prefix, String action) {
		return new Intent("com.garvalix.tajwidmp3." + prefix + ".PlaylistManager.action." + action)
				.putExtra(EXTRA + "FILENAME", prefix + "_playlist.json");
	}

	/** Runs the intent on the manager and returns the actions and statuses it broadcast. */
	private List<String> handle(IntentService manager, Intent intent) {
		// Clearing first ensures only the broadcasts of this one call are counted.
		shadowOf(app).clearBroadcastIntents();
		ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
		List<String> sent = new ArrayList<String>();
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			String action = broadcast.getAction();
			String status = broadcast.getStringExtra(EXTRA + "STATUS");
			// Keeps the text after the last dot of the action and appends the status if there is
			// one. For example, "a.b.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes
			// "PLAYLIST_NOT_LOADED NOT_FOUND".
			sent.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		return sent;
	}

	private String status(String prefix) {
		// Each family keeps its own private preferences file. The result is null when no status
		// has been written yet.
		return app.getSharedPreferences("com.garvalix.tajwidmp3." + prefix + ".PlaylistManager", 0).getString("STATUS", null);
	}

	/**
	 * One family's whole protocol: missing, expand and save, fresh, save, stale, unreadable, cancel
	 * of a load and of an expansion, before and during it. The slot is the static playlist
	 * (set/getPlaylist or set/getCurrentPlaylist).
	 */
	private void checkManager(Class<? extends IntentService> type, String prefix, String slot, Playlist seed, String arrays, int expandedSize) throws Exception {
		Intent load = request(prefix, "LOAD");
		// With no file written yet, the load fails with NOT_FOUND and stores the same status.
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(Robolectric.buildService(type).create().get(), load));
		assertEquals("NOT_FOUND", status(prefix));

		// The seed placed in the static slot is what the expansion starts from. Its folder is
		// later expected on the loaded playlist.
		ReflectionHelpers.callStaticMethod(type, "set" + slot, ClassParameter.from(Playlist.class, seed));
		Intent expand = request(prefix, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// extras and names are parallel arrays. For example, with arrays "Audio60410",
		// TRACK_TYPES_RES_ID gets the id of "Audio60410_track_types". getIdentifier returns 0 for
		// a missing array.
		String[] extras = { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" };
		String[] names = { "files", "titles", "descriptions", "types" };
		for (int i = 0; i < extras.length; i++) {
			expand.putExtra(EXTRA + extras[i] + "_RES_ID", app.getResources().getIdentifier(arrays + "_track_" + names[i], "array", app.getPackageName()));
		}
		// SAVE_AFTER_EXPANDING makes one request broadcast both results, with the expansion
		// reported before the save.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(Robolectric.buildService(type).create().get(), expand));
		assertEquals("SAVED", status(prefix));
		Playlist expanded = ReflectionHelpers.callStaticMethod(type, "get" + slot);
		assertEquals(expandedSize, expanded.size());

		// Emptying the slot forces the following LOAD to rebuild the playlist from the saved file.
		ReflectionHelpers.callStaticMethod(type, "set" + slot, ClassParameter.from(Playlist.class, null));
		assertEquals(List.of("PLAYLIST_LOADED"), handle(Robolectric.buildService(type).create().get(), load));
		// FRESH means the file was younger than the maximum age.
		assertEquals("FRESH", status(prefix));
		Playlist loaded = ReflectionHelpers.callStaticMethod(type, "get" + slot);
		assertEquals(expandedSize, loaded.size());
		assertEquals(seed.getFolder(), loaded.getFolder());
		// The last URI checks that the file kept both the track order and the full length.
		assertEquals(expanded.getUri(expandedSize - 1), loaded.getUri(expandedSize - 1));

		// SAVE rewrites the file from the playlist that was just loaded into the slot.
		assertEquals(List.of("PLAYLIST_SAVED"), handle(Robolectric.buildService(type).create().get(), request(prefix, "SAVE")));
		assertEquals("SAVED", status(prefix));
		// 25 hours old is more than the one-day default.
		File file = app.getFileStreamPath(prefix + "_playlist.json");
		// setLastModified returns false for a missing file, so this assert also proves that SAVE
		// wrote it.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 90000000L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(Robolectric.buildService(type).create().get(), load));
		assertEquals("STALE", status(prefix));
		// A file that holds no playlist ends the load as an error, not as a load still running.
		Files.write(file.toPath(), "no playlist".getBytes("UTF-8"));
		assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(Robolectric.buildService(type).create().get(), load));
		assertEquals("ERROR_LOADING", status(prefix));

		// CANCEL is handled at once in onStartCommand; the load then ends cancelled.
		IntentService manager = Robolectric.buildService(type).create().get();
		// The cancel reaches this instance before any onHandleIntent runs. putExtra changes the
		// load intent itself, so from here on it carries a maximum age of 0.
		manager.onStartCommand(request(prefix, "CANCEL"), 0, 1);
		// The cancelled load broadcasts ERROR with a status, not PLAYLIST_NOT_LOADED.
		assertEquals(List.of("ERROR CANCELLED_LOADING"), handle(manager, load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
		assertEquals("CANCELLED_LOADING", status(prefix));
		// A cancel before the expansion is reported once.
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(manager, expand));
		assertEquals("CANCELLED_EXPANDING", status(prefix));
		// So is one that comes while the expansion runs, here as it reads its arrays.
		IntentService expanding = Robolectric.buildService(type).create().get();
		// Replaces the service's base Context with a wrapper whose getResources sends CANCEL. The
		// cancel therefore arrives in the middle of onHandleIntent, re-entering the service on the
		// same thread.
		ReflectionHelpers.setField(expanding, "mBase", new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				expanding.onStartCommand(request(prefix, "CANCEL"), 0, 1);
				return super.getResources();
			}
		});
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(expanding, expand));
		assertEquals("CANCELLED_EXPANDING", status(prefix));
	}

	private Playlist seed(String prefix, boolean withTracks) {
		// The folder ends with the prefix from index 5. For example, "Audio60410" gives
		// "Audio60410/playlist_459540_503402_60410".
		PlaylistBuilder builder = new PlaylistBuilder(app).setPath(prefix + "/playlist_459540_503402_" + prefix.substring(5));
		if (withTracks) {
			// The seed always uses the Audio60910 arrays, whatever the prefix.
			builder.addTracks(app, R.array.Audio60910_track_files, R.array.Audio60910_track_titles,
					R.array.Audio60910_track_descriptions, R.array.Audio60910_track_types);
		}
		return builder.build();
	}

	@Test
	public void audio60410ManagerLoadsExpandsSavesAndCancels() throws Exception {
		// Audio60410 starts from an empty seed and expands its own arrays to 3 tracks.
		checkManager(Audio60410_PlaylistManager.class, "Audio60410", "Playlist", seed("Audio60410", false), "Audio60410", 3);
	}

	/** Loading or expanding, expanding, and on its way to the file (saving or expanding). */
	@Test
	public void audio60410StatusQueries() {
		String[][] table = { { "LOADING", "true false false" }, { "EXPANDING", "true true true" },
				{ "SAVING", "false false true" }, { "SAVED", "false false false" } };
		for (String[] row : table) {
			// commit writes synchronously, so the static queries below read the value just stored.
			app.getSharedPreferences("com.garvalix.tajwidmp3.Audio60410.PlaylistManager", 0).edit().putString("STATUS", row[0]).commit();
			// The message names the status that failed. The three flags are joined by spaces, so
			// EXPANDING expects "true true true".
			assertEquals(row[0], row[1], Audio60410_PlaylistManager.isLoadingOrExpanding(app) + " " + Audio60410_PlaylistManager.isExpanding(app)
					+ " " + Audio60410_PlaylistManager.isSavingOrExpanding(app));
		}
	}

	/** The expandable arrays hold one asset M3U of three tracks, which replace the seed's. */
	@Test
	public void audio60872And60893ManagersExpandTheM3u() throws Exception {
		checkManager(Audio60872_PlaylistManager.class, "Audio60872", "CurrentPlaylist", seed("Audio60872", false), "Audio60872", 3);
		// Audio60893 reuses the Audio60872 seed and arrays. Its own prefix keeps its file and
		// preferences apart from Audio60872's.
		checkManager(Audio60893_PlaylistManager.class, "Audio60893", "CurrentPlaylist", seed("Audio60872", false), "Audio60872", 3);
	}

	/** These keep the seed's tracks and append the arrays' ones. */
	@Test
	public void audio60910And60911ManagersAppendTracks() throws Exception {
		// 6 is the seed's tracks plus the three that the Audio60410 arrays give in the Audio60410
		// test.
		checkManager(Audio60910_PlaylistManager.class, "Audio60910", "CurrentPlaylist", seed("Audio60910", true), "Audio60410", 6);
		checkManager(Audio60911_PlaylistManager.class, "Audio60911", "CurrentPlaylist", seed("Audio60910", true), "Audio60410", 6);
	}

	@Test
	public void audio60912ManagerLoadsExpandsSavesAndCancels() throws Exception {
		checkManager(Audio60912_PlaylistManager.class, "Audio60912", "Playlist", seed("Audio60410", false), "Audio60410", 3);
	}

	/** Hands the next intent the screen sent to its manager to a new manager, then delivers the broadcasts. */
	private List<String> runNextManagerIntent(String expectedAction) {
		Intent intent;
		// Skips intents for other services, such as AudioService. assertNotNull fails if the queue
		// runs out before the manager's intent appears.
		do {
			intent = shadowOf(app).getNextStartedService();
			assertNotNull(intent);
		} while (!Audio60872_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()));
		assertEquals("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.action." + expectedAction, intent.getAction());
		List<String> sent = handle(Robolectric.buildService(Audio60872_PlaylistManager.class).create().get(), intent);
		// Idling delivers the manager's broadcasts to the activity, so its reaction, often the
		// next manager intent, happens before the caller's checks.
		shadowOf(Looper.getMainLooper()).idle();
		return sent;
	}

	/** Hands each Audio60872 manager intent the screens started to a new manager, then delivers its broadcasts. */
	static void runScreenManagerIntents(Application app) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (Audio60872_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
				ReflectionHelpers.callInstanceMethod(Robolectric.buildService(Audio60872_PlaylistManager.class).create().get(),
						"onHandleIntent", ClassParameter.from(Intent.class, intent));
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	private static Menu showMenu(Audio60872 activity) {
		// Builds the menu and prepares it through the activity's callbacks, as is done before a
		// menu is shown. Both callbacks must return true.
		Menu menu = new MenuBuilder(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onPrepareOptionsMenu(menu));
		return menu;
	}

	/**
	 * With no saved playlist the screen's load fails and it expands; refresh expands again with
	 * its spinner; each result goes to the list and the service; onStop saves and onRestart
	 * reloads.
	 */
	@Test
	public void expandableScreenExpandsRefreshesSavesAndReloads() {
		// Every source reports 10000 ms, so the service can prepare any track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// The binder is registered before the activity is built, so its bind connects to this
		// service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		ActivityController<Audio60872> controller = Robolectric.buildActivity(Audio60872.class).setup();
		Audio60872 activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		// With no saved file the first LOAD reports NOT_FOUND, and the screen answers by sending
		// EXPAND.
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), runNextManagerIntent("LOAD"));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), runNextManagerIntent("EXPAND"));
		Playlist expanded = activity.playlist;
		assertEquals(3, expanded.size());
		assertEquals(3, activity.getListAdapter().getCount());
		// assertSame shows that the screen hands the service the very object it shows, not a copy.
		assertSame(expanded, service.getPlaylist());

		Menu menu = showMenu(activity);
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.refresh)));
		// While the refresh runs, the refresh item carries an action view. Once the result arrives
		// it is null again.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), runNextManagerIntent("EXPAND"));
		assertNull(menu.findItem(R.id.refresh).getActionView());
		// A refresh produces a new Playlist object of the same size.
		assertNotSame(expanded, activity.playlist);
		assertEquals(3, activity.playlist.size());
		assertSame(activity.playlist, service.getPlaylist());

		// Stopping the screen queues a SAVE, and restarting it queues a LOAD that reads the file
		// back.
		controller.stop();
		assertEquals(List.of("PLAYLIST_SAVED"), runNextManagerIntent("SAVE"));
		controller.restart();
		assertEquals(List.of("PLAYLIST_LOADED"), runNextManagerIntent("LOAD"));
		assertSame(Audio60872_PlaylistManager.getCurrentPlaylist(), activity.playlist);
		assertEquals(3, activity.getListAdapter().getCount());
	}
}
