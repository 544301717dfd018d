/*
 * Drives the playlist screens through their list rows, buttons, seek bar and menu entries while
 * the single AudioService made in setUp plays Robolectric's fake tracks, then checks both the
 * service and the views. Each interaction helper ends in deliver, which passes the queued
 * service-start intents to onStartCommand and drains the main looper, so the asserts that follow
 * already see the service's reply drawn on screen. Time moves only through wait, which advances
 * the main looper's clock. The one-second refresh, the pause blink and the end of each 10 s track
 * all happen inside those waits. The activity field holds whichever screen was opened last, and
 * every view lookup goes to it.
 */
package com.garvalix.tajwidmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The screens' controls against a real AudioService. The screen binds to it as the app does; the
 * intents the screen starts are handed to the service by hand. Every data source is a 10 s track
 * for Robolectric's MediaPlayer, prepared at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Application app;
	/**
	 * A new service for each test, never started by the framework: bindService resolves to its
	 * binder, and start intents reach it only through deliver.
	 */
	private AudioService service;
	/**
	 * The screen that tapRow, press, text and visibility act on; open sets it, and so does the
	 * reopen test by hand.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		// Every source the MediaPlayer shadow meets reports a 10000 ms duration, which is why
		// totals read 0:10 and the seek bar's max is 10000; the error test installs its own
		// provider instead.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioService.class).create().get();
		// Must run before any screen opens, so the bind a screen makes during setup connects to
		// this very service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	private <T extends Activity> T open(Class<T> screen) {
		// After setup, the idle delivers the pending service connection, so the screen's bound
		// fields are set before the screen is returned.
		T opened = Robolectric.buildActivity(screen).setup().get();
		activity = opened;
		idle();
		return opened;
	}

	/** Hands the intents the screen started to the service, then runs the broadcasts. */
	private void deliver() {
		Intent intent;
		// Drains the whole queue of started services; a screen may start others too, and the
		// class-name check keeps those away from AudioService.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, 0);
			}
		}
		// Runs after all intents, so whatever the service posted reaches the screen before the
		// caller asserts.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void wait(int ms) {
		// Advances the main looper's clock by ms and runs everything due by then, so delayed
		// ticks, blinks and track completions fire in order.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void tapRow(int position) {
		ListView list = activity.findViewById(android.R.id.list);
		// The position doubles as the row id, and no row view is passed.
		list.performItemClick(null, position, position);
		deliver();
	}

	private void press(int id) {
		activity.findViewById(id).performClick();
		deliver();
	}

	private String text(int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private SeekBar seekBar() {
		return activity.findViewById(R.id.seekbar);
	}

	private int currentIndex() {
		return service.getPlaylist().getCurrentIndex();
	}

	// --- The controls follow the service ---

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		Audio60410 screen = open(Audio60410.class);
		assertSame(service, screen.audioService);
		assertTrue(screen.serviceBound);

		tapRow(1);
		assertEquals(PlayerState.Playing, service.getState());
		// The service plays the screen's own playlist object, not another with the same items.
		assertSame(screen.playlist, service.getPlaylist());
		assertEquals(1, currentIndex());
		assertEquals("Basics 2: Short Vowels", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		assertEquals(10000, seekBar().getMax());
		assertTrue(seekBar().isEnabled());
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));

		// The one-second refresh moves the time and the bar.
		wait(3100);
		// 3100 ms rather than 3000 lets the third one-second tick land with margin; a progress of
		// about 3100 divides to 3.
		assertEquals("0:03", text(R.id.time_current));
		assertEquals(3, seekBar().getProgress() / 1000);
	}

	@Test
	public void pauseBlinksTheTimeAndASeekMovesThePausedTrack() {
		open(Audio60410.class);
		tapRow(0);
		press(R.id.pause);
		assertEquals(PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		// While paused, the current time toggles every 500 ms: hidden after the first half second,
		// shown again after the next.
		wait(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		wait(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));

		// Calls the seek listener directly with fromUser true, as a drag would, so the screen
		// passes the seek to the service.
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 4000, true);
		idle();
		assertEquals(4000, service.getPosition());
		assertEquals("0:04", text(R.id.time_current));
		assertEquals(4000, seekBar().getProgress());

		// Play resumes the same track where it was; the time stops blinking.
		press(R.id.play);
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals(0, currentIndex());
		wait(1500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		// 1500 ms of play from 4000 gives 5500, which reads as 5 s, so playback resumed from the
		// seek point rather than from 0.
		assertEquals(5, service.getPosition() / 1000);
	}

	@Test
	public void nextPreviousAndStop() {
		Audio60410 screen = open(Audio60410.class);
		tapRow(0);
		press(R.id.next);
		assertEquals(1, currentIndex());
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals("Basics 2: Short Vowels", text(R.id.track_title));
		press(R.id.prev);
		assertEquals(0, currentIndex());
		assertEquals("Basics 1: The Letters", text(R.id.track_title));
		// With repeat off there is nothing before the first track.
		press(R.id.prev);
		assertEquals(0, currentIndex());

		// The menu's stop, through the screen's onClick.
		View stop = new View(screen);
		stop.setId(R.id.stop);
		screen.onClick(stop);
		deliver();
		assertEquals(PlayerState.Stopped, service.getState());
		assertFalse(service.hasCurrentTrack());
		assertEquals(-1, service.getPosition());
		assertEquals(screen.getString(R.string.no_track), service.getNowPlayingText());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, seekBar().getProgress());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
	}

	@Test
	public void playOnAReopenedListResumesThePausedTrack() {
		// Kept as a controller so this first screen can be destroyed; the service keeps its
		// playlist and index 1 afterwards.
		ActivityController<Audio60410> left = Robolectric.buildActivity(Audio60410.class).setup();
		activity = left.get();
		idle();
		tapRow(1);
		left.pause().stop().destroy();
		open(Audio60410.class);
		press(R.id.next);
		wait(3000);
		press(R.id.pause);
		press(R.id.play);
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals(2, currentIndex());
		// next took index 1 from the destroyed screen to 2; pause then play must resume at 3 s,
		// not restart the track.
		assertEquals(3, service.getPosition() / 1000);
	}

	@Test
	public void theOtherScreensBindAndFollowTheService() {
		// Opening the next screen replaces activity, so this screen is only checked for its
		// binding.
		Audio60872 playlistScreen = open(Audio60872.class);
		assertSame(service, playlistScreen.audioService);
		assertTrue(playlistScreen.isServiceBound);

		Audio60910 screen = open(Audio60910.class);
		assertTrue(screen.bound);
		tapRow(2);
		assertEquals("Madd 3: Separated Lengthening", text(R.id.track_title));
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 7000, true);
		idle();
		assertEquals("0:07", text(R.id.time_current));
		press(R.id.pause);
		wait(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		press(R.id.play);
		// Checked right after play with no wait: resuming shows the time at once instead of
		// leaving it hidden by the blink.
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals(7, service.getPosition() / 1000);
	}

	@Test
	public void stopOnTheExpandedListEndsItsTimeTicker() {
		Audio60872 screen = open(Audio60872.class);
		// The expanded list gets its playlist from its manager, so those intents must run before
		// there is a row to tap.
		ManagersTest.runScreenManagerIntents(app);
		tapRow(0);
		// Reads the indicator's private running flag by reflection: playing starts its ticker, and
		// the stop must end it.
		assertTrue((Boolean)ReflectionHelpers.getField(screen.progressIndicator, "running"));
		View stop = new View(screen);
		stop.setId(R.id.stop);
		screen.onClick(stop);
		deliver();
		assertEquals(PlayerState.Stopped, service.getState());
		assertFalse((Boolean)ReflectionHelpers.getField(screen.progressIndicator, "running"));
		// After the stop the time is left visible, not hidden mid-blink.
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
	}

	// --- The end of a track ---

	@Test
	public void atTheEndTheRepeatModeChoosesTheNextTrack() {
		open(Audio60410.class);
		// The indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
		press(R.id.indicator_repeat_box);
		// The press before the tap sets ONE_TRACK; the tap then starts index 2, the last of three
		// tracks.
		tapRow(2);
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		// A full 10000 ms reaches the end; ONE_TRACK replays index 2 from the start, so the
		// position is under a second.
		wait(10000);
		assertEquals(2, currentIndex());
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals(0, service.getPosition() / 1000);

		press(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// With ALL_TRACKS, the end of the last track wraps to index 0.
		wait(10000);
		assertEquals(0, currentIndex());
		assertEquals("Basics 1: The Letters", text(R.id.track_title));

		// The third press returns to OFF; replaying the last track to its end stops the service
		// and keeps index 2.
		press(R.id.indicator_repeat_box);
		tapRow(2);
		wait(10000);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(2, currentIndex());
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void atTheEndShuffleFollowsTheShuffledOrder() {
		Audio60410 screen = open(Audio60410.class);
		tapRow(0);
		press(R.id.indicator_shuffle_box);
		assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
		// The shuffle starts at the current track; a known order stands in for the random one.
		assertEquals(0, screen.playlist.order[0]);
		// Overwrites the order array directly, so from index 0 the track ends go 0, then 2, then
		// 1.
		screen.playlist.order = new int[] {0, 2, 1};
		wait(10000);
		assertEquals(2, currentIndex());
		wait(10000);
		assertEquals(1, currentIndex());
		// Repeat is off: the shuffled list ends there.
		wait(10000);
		assertEquals(PlayerState.Stopped, service.getState());
	}

	// --- Rules of the service ---

	@Test
	public void aShortFocusLossResumesUnlessTheUserActedMeanwhile() {
		open(Audio60410.class);
		tapRow(0);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(PlayerState.Paused, service.getState());
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlayerState.Playing, service.getState());

		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// Clearing autoplay between loss and gain counts as the user's own action, so the later
		// gain must leave playback paused.
		service.setAutoplay(false);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlayerState.Paused, service.getState());
	}

	@Test
	public void aTrackThatFailsStopsAndShowsTheError() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
			// Each source now fails 1000 ms into play; the wait below reaches exactly that offset.
			info.scheduleErrorAtOffset(1000, 1, 0);
			return info;
		});
		open(Audio60410.class);
		tapRow(0);
		wait(1000);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals("Unable to play Basics 1: The Letters", text(R.id.track_title));
	}
}
