/*
 * Picks entries from Audio60410's context and options menus and checks what follows. For the three
 * sound types, the SetRingtoneService start intent is run through Robolectric's intent-service
 * controller. The test then inspects the copied file, the values inserted into the in-memory
 * MediaStore provider, the default URI for that type and the last broadcast. For share, it reads
 * the started ACTION_SEND activity or the intent held by the menu's ShareActionProvider. setUp
 * mounts external storage, declares telephony, binds a real AudioService and opens the screen
 * before each test.
 */
package com.garvalix.tajwidmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Set as ringtone, notification or alarm sound and share, from Audio60410's context and options
 * menus. The started SetRingtoneService is run by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
	private Application app;
	private Audio60410 activity;
	/**
	 * Collects every insert that SetRingtoneService makes; tests index it in the order of their
	 * selections.
	 */
	private MediaProvider media;

	/** The MediaStore as far as SetRingtoneService uses it: inserts are kept and numbered. */
	public static class MediaProvider extends ContentProvider {
		final List<ContentValues> inserted = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values);
			// Appends the new list size as the id, so ids start at 1 and follow insert order: the
			// ith pass of the loop test expects row i + 1.
			return ContentUris.withAppendedId(uri, inserted.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports the same audio type, whatever row it names.
			return "audio/ogg";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Registered under MediaStore.AUTHORITY, so resolver calls on media URIs land on this
		// provider.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// Mounted, so the public ringtone, notification and alarm folders can be written to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		final AudioService service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		activity = Robolectric.buildActivity(Audio60410.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next start of SetRingtoneService, skipping the screen's other services; null if none. */
	private Intent nextRingtoneStart() {
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while ((intent != null) && !SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	/** Chooses a context menu entry: its group names the action, its id the list position. */
	private void select(int group, int position) {
		// RoboMenuItem takes the item id, so the list position goes in as the id.
		final RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	@Test
	public void eachTypeMakesTheCopiedTrackItsDefault() throws Exception {
		final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		final String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		final String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		for (int i = 0; i < 3; i++) {
			// Groups 1, 2, 3: ringtone, notification, alarm; track i.
			select(i + 1, i);
			final Intent started = nextRingtoneStart();
			// Runs the handler for the one start intent this selection produced, synchronously.
			Robolectric.buildIntentService(SetRingtoneService.class, started).handleIntent();

			// The copy keeps the asset's file name, basics_1 to basics_3, in the public folder for
			// that pass's type.
			final File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "basics_" + (i + 1) + ".ogg");
			final InputStream asset = app.getAssets().open("Audio60410/playlist_459540_503402_60410/basics_" + (i + 1) + ".ogg");
			// Compares sizes only: the asset stream's available count against the copied file's
			// length.
			assertEquals(asset.available(), copy.length());
			asset.close();
			// Each pass inserts exactly once, so the ith insert belongs to the ith pass.
			final ContentValues values = media.inserted.get(i);
			assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
			for (int j = 0; j < 3; j++) {
				// Only this pass's flag is true; the other two must be present and false, since an
				// absent value would come back as null and fail.
				assertEquals(i == j, values.getAsBoolean(flags[j]));
			}
			final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
			// The default for the type must point at the row id the provider handed back for this
			// insert.
			assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));

			final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
			// Only the newest broadcast is checked: the one sent by this pass's handler.
			final Intent sent = broadcasts.get(broadcasts.size() - 1);
			assertEquals("com.garvalix.tajwidmp3.SetRingtoneService.RINGTONE_SET", sent.getAction());
			assertTrue(sent.hasCategory(Intent.CATEGORY_DEFAULT));
		}
	}

	@Test
	public void unreadableTrackBroadcastsError() {
		final Intent intent = new Intent(app, SetRingtoneService.class);
		// No server is started for this address, so reading the remote item fails.
		intent.putExtra("com.garvalix.tajwidmp3.SetRingtoneService.AUDIO_ITEM", new AudioItem("http://127.0.0.1:1/gone.ogg", "Gone", null, AudioSourceType.REMOTE));
		intent.putExtra("com.garvalix.tajwidmp3.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();

		final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals("com.garvalix.tajwidmp3.SetRingtoneService.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
		assertTrue(media.inserted.isEmpty());
		// A failed copy leaves no trace: nothing is inserted and no alarm default is set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void liveStreamIsRefused() {
		// Appended as position 3; group 2 is the notification sound, which must be refused before
		// any service start.
		activity.playlist.items.add(new AudioItem("http://127.0.0.1:1/live", "Radio", null, AudioSourceType.STREAM));
		select(2, 3);
		assertNull(nextRingtoneStart());
		final String type = activity.getString(R.string.notification_sound);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, type), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTracksText() {
		// Group 4 is share, and position 2 is the third track.
		select(4, 2);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Basics 3: Sukun and Shaddah"), sent.getStringExtra(Intent.EXTRA_TEXT));

		// Sharing from the options menu uses the playlist's current index, not a list position.
		activity.playlist.setCurrentIndex(1);
		activity.onOptionsItemSelected(new MenuBuilder(activity).add(0, R.id.share, 0, "Share"));
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Basics 2: Short Vowels"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void actionProviderGetsTheShareIntent() throws Exception {
		activity.playlist.setCurrentIndex(0);
		final MenuBuilder menu = new MenuBuilder(activity);
		// Creating the menu is what hands the share intent to the action provider checked below.
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);
		// The library keeps the intent in its (package-private) model for the history file.
		final Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		// The model is cached per history file name, so get returns the instance the provider
		// filled.
		final Object model = get.invoke(null, activity, "share_history.xml");
		final Method getIntent = model.getClass().getMethod("getIntent");
		getIntent.setAccessible(true);
		final Intent shared = (Intent)getIntent.invoke(model);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Basics 1: The Letters"), shared.getStringExtra(Intent.EXTRA_TEXT));
	}
}
