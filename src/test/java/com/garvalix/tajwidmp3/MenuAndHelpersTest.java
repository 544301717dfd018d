/*
 * Checks an Audio60910 screen as a user meets it. setUp creates a real AudioService with a short
 * stub duration and registers its binder before any screen is built, so each screen's bind
 * connects to it. startScreen then idles the main looper, so the bind and posted work finish
 * before any check. Shuffle and repeat modes are read from the "AudioActivity" preferences, and
 * menu choices change what the next menu shows. The last test calls ColorParser on a string that
 * is not a valid colour and expects an exception.
 */
package com.garvalix.tajwidmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio60910 as a user meets it: its options menu, the background image and the controls' title
 * colour; and ColorParser's error path. The screen binds to a real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAndHelpersTest {
	private Application app;
	private AudioService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every data source reports a 1000 ms duration, so players prepared during the tests get
		// media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent(app, AudioService.class)));
	}

	private Audio60910 startScreen() {
		Audio60910 activity = Robolectric.buildActivity(Audio60910.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The options menu as the screen builds and prepares it before showing it. */
	private Menu showMenu(Audio60910 activity) {
		Menu menu = new MenuBuilder(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onPrepareOptionsMenu(menu));
		return menu;
	}

	@Test
	public void menuShowsItsItemsWithTheCurrentModesChecked() {
		// Committed before the screen starts, so the screen reads these modes when it is created.
		app.getSharedPreferences("com.garvalix.tajwidmp3.AudioActivity", 0).edit()
				.putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
		Audio60910 activity = startScreen();
		// The indicators show the saved modes from the start.
		assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(((ImageView) activity.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_indicator_repeat_one, shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		Menu menu = showMenu(activity);
		for (int id : new int[] { R.id.share, R.id.stop, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode }) {
			assertTrue(menu.findItem(id).isVisible());
		}
		// 60910's playlist is a plain list, so there is nothing to refresh.
		assertNull(menu.findItem(R.id.refresh));
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void choosingModesInTheMenuChecksThemNextTime() {
		Audio60910 activity = startScreen();
		Menu menu = showMenu(activity);
		// With no saved preferences, both modes start off.
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		// The return value of this choice is not checked. Only the checked state of the next menu
		// is.
		activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
		// A newly built and prepared menu shows whether the choices were kept.
		menu = showMenu(activity);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void stopStopsTheService() {
		Audio60910 activity = startScreen();
		assertSame(service, activity.audioService);
		// Clearing first makes the next started service the intent that the stop item sends.
		shadowOf(app).clearStartedServices();
		assertTrue(activity.onOptionsItemSelected(showMenu(activity).findItem(R.id.stop)));
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(service.getStopAction(), intent.getAction());
		assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
		// The screen only queues the stop intent, so the test delivers it to the service itself.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlayerState.Stopped, service.getState());
	}

	@Test
	public void gotoCurrentTrackShowsItsMessage() {
		Audio60910 activity = startScreen();
		assertTrue(activity.onOptionsItemSelected(showMenu(activity).findItem(R.id.goto_current_track)));
		// No track has been made current, so the screen answers with the no-current-track message.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backgroundImageAndTitleColourAreSet() {
		Audio60910 activity = startScreen();
		Drawable image = ((ImageView) activity.findViewById(R.id.background_image)).getDrawable();
		assertNotNull(image);
		assertEquals(R.drawable.audio60910_background_image, shadowOf(image).getCreatedFromResId());
		// The title's colour is compared as an ARGB int.
		assertEquals(0xffbebebe, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
	}

	@Test(expected = IllegalArgumentException.class)
	public void colorParserRejectsWhatIsNoColour() {
		// The string is the title colour's hex with a trailing 'g', which is not a hex digit.
		ColorParser.parseColor("#bebebeg");
	}
}
