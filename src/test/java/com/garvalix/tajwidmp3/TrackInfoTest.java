/*
 * Opens a screen, chooses track info from its context menu and follows the TrackInfoTask this
 * starts: a progress dialog while it reads, then the info dialog or an error toast. Metadata for
 * bundled tracks comes from Robolectric's MediaMetadataRetriever shadow, keyed by one data source
 * that every asset descriptor is mapped to. Live streams are read from a local HttpServer that the
 * test starts. Tests that need the read to wait swap the AsyncTask executor for a list and run the
 * held runnables by hand. tearDown clears the descriptor mapping and stops any server, so no state
 * leaks into later tests.
 */
package com.garvalix.tajwidmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Track info from a screen's context menu: dialog 3 while the task reads, then dialog 2. Every
 * asset descriptor is one data source for Robolectric's MediaMetadataRetriever; live streams come
 * from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The key every asset descriptor maps to once a test installs the transform; metadata and
	 * exceptions are registered against it.
	 */
	private static final DataSource ASSET = DataSource.toDataSource("asset");

	/**
	 * Set only by the stream tests and null elsewhere, hence the check in tearDown.
	 */
	private HttpServer server;

	@After
	public void tearDown() {
		// Removes the descriptor transform a test may have installed.
		DataSource.reset();
		if (server != null) {
			server.stop(0);
		}
	}

	/** Opens a screen bound to a real AudioService. */
	private static <T extends Activity> ActivityController<T> start(Class<T> screen) {
		final Application app = RuntimeEnvironment.getApplication();
		final AudioService service = Robolectric.setupService(AudioService.class);
		// Must come before buildActivity, so the bind the screen makes during setup reaches this
		// service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static <T extends Activity> T open(Class<T> screen) {
		return start(screen).get();
	}

	/** Chooses "track info" (group 6) for a list position. */
	private static void openInfo(Activity activity, int position) {
		final RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
	}

	/** Waits for the task's result, then runs its callback on the main looper. */
	private static void finish(TrackInfoTask<?> task) throws Exception {
		// Blocks up to 10 s for the background result; the callback that touches the dialogs runs
		// only at the idle that follows.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog dialog, int id) {
		final TextView view = (TextView)dialog.findViewById(id);
		// A hidden view yields null, so tests can tell a hidden part from a blank one.
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	private static boolean progressShowing() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Any ProgressDialog still showing counts, whichever screen showed it.
			if ((dialog instanceof ProgressDialog) && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void assetInfoShowsItsTagsAndHidesEmptyParts() throws Exception {
		// Every descriptor, whatever its offset, maps to the same key, so any asset reads the
		// metadata added below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(ASSET, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Qari");
		ShadowMediaMetadataRetriever.addMetadata(ASSET, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
		final Audio60410 activity = open(Audio60410.class);
		openInfo(activity, 0);
		// The progress dialog is up as soon as the entry is chosen, before the task's result.
		assertTrue(progressShowing());
		finish(activity.trackInfoTask);

		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(progressShowing());
		// No title tag: the entry's title; the description is the entry's.
		assertEquals("Basics 1: The Letters", text(dialog, R.id.title_text));
		assertEquals("Qari", text(dialog, R.id.artist_text));
		assertEquals("2012", text(dialog, R.id.year_text));
		assertEquals("The Arabic letters and where they are pronounced", text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.album_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
		assertNull(text(dialog, R.id.shoutcast_text));
		assertTrue(activity.showingTrackInfo);
		assertNull(activity.trackInfoTask);
		// Success clears both the task and the pending item, leaving only showingTrackInfo set.
		assertNull(activity.pendingTrackInfoItem);
		// Restoring the screen, the framework prepares the closed dialog 3 again: nothing to report.
		activity.onPrepareDialog(3, shadowOf(activity).getDialogById(3));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void restoredExpandableScreenGoesOnWithTheAssetInfoItWasGetting() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(ASSET, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Qari");
		final ActivityController<Audio60872> controller = start(Audio60872.class);
		ManagersTest.runScreenManagerIntents(RuntimeEnvironment.getApplication());
		final List<Runnable> held = new ArrayList<Runnable>();
		// Background work is queued in held instead of running, so the read waits across the
		// recreate.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		openInfo(controller.get(), 0);
		// Rotated while the read waits: the new screen's playlist comes later, from its manager, and
		// the framework creates and prepares the restored progress dialog again.
		controller.recreate();
		// The recreated screen has no playlist yet, and the result is still expected to show the
		// entry's title.
		assertNull(controller.get().playlist);
		controller.get().showDialog(Audio60872.DIALOG_TRACK_INFO_LOADING);
		// Runs only the second held runnable; the test counts on the read sitting at that
		// position.
		held.get(1).run();
		shadowOf(Looper.getMainLooper()).idle();

		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Rule 1: Izhar", text(dialog, R.id.title_text));
		assertEquals("Qari", text(dialog, R.id.artist_text));
	}

	@Test
	public void liveStreamShowsWhatItsServerTells() throws Exception {
		final String[] icyRequest = new String[1];
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/live", exchange -> {
			// Records the client's Icy-MetaData header; a value of 1 asks the server to interleave
			// metadata with the audio.
			icyRequest[0] = exchange.getRequestHeaders().getFirst("Icy-MetaData");
			exchange.getResponseHeaders().set("icy-name", "Tajwid Radio");
			exchange.getResponseHeaders().set("icy-genre", "Recitation");
			exchange.getResponseHeaders().set("icy-br", "64");
			// An icy-metaint of 8 means a metadata block follows every 8 audio bytes.
			exchange.getResponseHeaders().set("icy-metaint", "8");
			exchange.sendResponseHeaders(200, 0);
			final OutputStream body = exchange.getResponseBody();
			final byte[] block = new byte[32];
			final byte[] title = "StreamTitle='Surah Al-Mulk';".getBytes("UTF-8");
			System.arraycopy(title, 0, block, 0, title.length);
			body.write(new byte[8]);
			body.write(2);
			// The body is 8 audio bytes, then a length byte of 2 (2 × 16 = 32 metadata bytes),
			// then the 32-byte block holding StreamTitle, padded with zeros.
			body.write(block);
			body.close();
		});
		server.start();
		final Audio60410 activity = open(Audio60410.class);
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		// Appended as position 3, the row openInfo targets below.
		activity.playlist.items.add(new AudioItem(url, "Radio", "Around the clock", AudioSourceType.STREAM));
		openInfo(activity, 3);
		finish(activity.trackInfoTask);

		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("1", icyRequest[0]);
		assertEquals("Surah Al-Mulk", text(dialog, R.id.title_text));
		// Name, genre and bitrate each take a line, the bitrate with a kbps suffix.
		assertEquals("Tajwid Radio\nRecitation\n64 kbps", text(dialog, R.id.shoutcast_text));
		assertEquals("Around the clock", text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.artist_text));
	}

	@Test
	public void liveStreamWhoseServerAnswersAnErrorReportsTheError() throws Exception {
		// No context is created, so the server answers every path with an error status.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		final Audio60410 activity = open(Audio60410.class);
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/gone";
		activity.playlist.items.add(new AudioItem(url, "Radio", null, AudioSourceType.STREAM));
		openInfo(activity, 3);
		finish(activity.trackInfoTask);

		assertFalse(progressShowing());
		assertEquals(activity.getString(R.string.unable_to_get_track_info, "Radio"), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void missingAssetReportsTheErrorAndClosesTheProgress() {
		final Audio60410 activity = open(Audio60410.class);
		activity.playlist.items.add(new AudioItem("missing.ogg", "Gone", null, AudioSourceType.ASSET));
		openInfo(activity, 3);
		// No finish call: the toast and the closed progress are expected after a main-looper idle
		// alone.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(progressShowing());
		assertEquals(activity.getString(R.string.unable_to_get_track_info, "Gone"), ShadowToast.getTextOfLatestToast());
		assertNull(activity.trackInfoTask);
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void unreadableDataReportsTheError() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// The retriever throws for the asset key, and the screen must turn that into its error
		// toast.
		ShadowMediaMetadataRetriever.addException(ASSET, new IllegalArgumentException("not audio"));
		final Audio60910 activity = open(Audio60910.class);
		// Position 1 on Audio60910 is the Madd track named in the expected toast.
		openInfo(activity, 1);
		finish(activity.trackInfoTask);

		assertFalse(progressShowing());
		assertEquals(activity.getString(R.string.unable_to_get_track_info, "Madd 2: Connected Lengthening"), ShadowToast.getTextOfLatestToast());
		assertNull(activity.trackInfoTask);
		assertNull(activity.trackInfoItem);
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void cancelStopsTheTask() {
		// The read waits here, so the cancel comes before it.
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		final Audio60910 activity = open(Audio60910.class);
		openInfo(activity, 0);
		final TrackInfoTask<?> task = activity.trackInfoTask;
		// Cancelling the progress dialog cancels the task while its read is still held.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Running the held work after the cancel must bring up no dialog and no toast.
		for (Runnable runnable : held) {
			runnable.run();
		}
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(task.isCancelled());
		assertNull(activity.trackInfoTask);
		assertNull(activity.trackInfoItem);
		assertFalse(progressShowing());
		assertFalse(activity.showingTrackInfo);
		// Only the progress dialog was ever shown; no info dialog followed.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// Preparing dialog 3 again after a cancel, as a restore would, must report nothing.
		activity.onPrepareDialog(3, ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
	}
}
