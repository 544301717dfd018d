/*
 * Plays the list that a screen hands over through setPlaylist with one MediaPlayer. Two things
 * drive it: the five action intents in onStartCommand and the player's own callbacks. Each track
 * goes through startTrack, which resets the player and prepares the track asynchronously;
 * onPrepared then takes audio focus and starts playback, and onCompletion asks the playlist for
 * the next track or stops. Every state change passes through setState, which writes it into the
 * playlist and broadcasts it, so the playlist, the screens and these fields stay in step.
 */
package com.garvalix.tajwidmp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Bound and started service that plays the playlist a screen hands it with one MediaPlayer. The
 * screens bind to it for the synchronous getters, send it the play, pause, stop, previous and
 * next intents, and follow it through the broadcasts below (each with CATEGORY_DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	/**
	 * The action strings are private, so screens get them only through the get...Action methods
	 * below when they build command intents.
	 */
	private static final String ACTION_PLAY     = "com.garvalix.tajwidmp3.audio.action.PLAY";
	private static final String ACTION_PAUSE    = "com.garvalix.tajwidmp3.audio.action.PAUSE";
	private static final String ACTION_STOP     = "com.garvalix.tajwidmp3.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.garvalix.tajwidmp3.audio.action.PREVIOUS";
	private static final String ACTION_NEXT     = "com.garvalix.tajwidmp3.audio.action.NEXT";

	/**
	 * Created in onCreate and released in onDestroy; the one instance is reset and reused for
	 * every track.
	 */
	private MediaPlayer      player;
	/**
	 * Null until setPlaylist is called. Until then, play and the previous and next commands do
	 * nothing, and the repeat and playlist-mode getters return defaults.
	 */
	private Playlist         playlist;
	/**
	 * The track in the player. It is kept apart from the playlist, so a new copy of the list can
	 * be handed over without interrupting it.
	 */
	private AudioItem        currentItem;
	/**
	 * Only setState assigns it, so the playlist and the STATE_CHANGED broadcast always follow it.
	 */
	private PlayerState      state                = PlayerState.Stopped;
	// True from onPrepared until the player is reset: position and duration are known.
	private boolean          prepared             = false;
	/**
	 * Resume when the audio focus comes back after a short loss, such as a call. The screens
	 * clear it with setAutoplay(false) before a command of their own.
	 */
	private boolean          autoplay             = false;
	/**
	 * Changed through setNowPlayingText, so each change is broadcast; only the first value in
	 * onCreate is set without a broadcast.
	 */
	private String           nowPlayingText;

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		// The service receives the prepared, completion and error callbacks itself.
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		nowPlayingText = getString(R.string.no_track);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			// A missing TRACK_INDEX extra gives -1, which play treats as the first track.
			play(intent.getIntExtra("com.garvalix.tajwidmp3.extra.TRACK_INDEX", -1));
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			// The list moves first, and only when it reports a move is its new current item
			// started; otherwise the player is left as it is.
			if ((playlist != null) && playlist.moveToPrevious()) {
				startTrack(playlist.getCurrentItem());
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			// MANUAL, unlike the AUTOMATIC passed in onCompletion, marks this as a command; the
			// playlist decides what that changes.
			if ((playlist != null) && playlist.moveToNext(AdvanceMode.MANUAL)) {
				startTrack(playlist.getCurrentItem());
			}
		}
		// A killed service is not recreated just to receive a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		((AudioManager)getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		player.release();
		super.onDestroy();
	}

	/**
	 * Plays the track at trackIndex, -1 meaning the first. The track already in the player
	 * resumes when paused and goes on when playing.
	 */
	private void play(int trackIndex) {
		if (playlist == null) {
			return;
		}
		if (trackIndex == -1) {
			// Example: play(-1) and play(0) both start the first item.
			trackIndex = 0;
		}
		AudioItem item = playlist.getItem(trackIndex);
		// When getItem returns null, nothing changes, not even the playlist's current index.
		if (item != null) {
			playlist.setCurrentIndex(trackIndex);
			// Same track and prepared: a paused player resumes at its position and a playing one
			// is left alone. A track still preparing has prepared false, so it goes through
			// startTrack and starts over.
			if (prepared && AudioItem.isSameTrack(item, currentItem)) {
				if (state == PlayerState.Paused) {
					startPlayer();
				}
			}
			else {
				startTrack(item);
			}
		}
	}

	/**
	 * Opens the item and prepares it; onPrepared starts it. Assets are read from the playlist
	 * folder, anything else by its URI.
	 */
	private void startTrack(AudioItem item) {
		// A used MediaPlayer must be reset before a new data source is set. prepared drops with
		// it, so getPosition and getDuration return -1 until onPrepared.
		player.reset();
		prepared    = false;
		currentItem = item;
		String title = item.getTitle();
		// An empty or null title shows the URI instead.
		setNowPlayingText(TextUtils.isEmpty(title) ? item.getUri() : title);
		// TRACK_CHANGED goes out before the STATE_CHANGED for Preparing, so listeners learn of the
		// new track first.
		broadcast(new Intent("com.garvalix.tajwidmp3.broadcast.TRACK_CHANGED"));
		setState(PlayerState.Preparing);
		try {
			if (item.isAsset()) {
				String path   = item.getUri();
				String folder = playlist.getFolder();
				if (!TextUtils.isEmpty(folder)) {
					// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; an empty folder
					// opens the URI as it is.
					path = folder + "/" + path;
				}
				// openFd works only for assets stored uncompressed; for other assets it throws,
				// and the catch below ends in fail.
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// Closing the descriptor once setDataSource has returned does not affect the
				// player.
				fd.close();
			}
			else {
				player.setDataSource(item.getUri());
			}
			// Preparation runs in the background; onPrepared or onError follows later.
			player.prepareAsync();
		}
		catch (IOException e) {
			// A source that cannot be opened stops the player and reports the track, the same way
			// a player error does.
			fail();
		}
	}

	private void startPlayer() {
		((AudioManager)getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(PlayerState.Playing);
	}

	private void pause() {
		// In Preparing or Stopped the call does nothing, so a pause during preparation does not
		// keep onPrepared from starting playback.
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	/**
	 * Empties the player; the playlist and its current index stay for the next play.
	 */
	private void stop() {
		// When already stopped there is no reset and no broadcast, but stopSelf still runs.
		if (state != PlayerState.Stopped) {
			player.reset();
			prepared    = false;
			currentItem = null;
			((AudioManager)getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
			setState(PlayerState.Stopped);
			setNowPlayingText(getString(R.string.no_track));
		}
		// stopSelf ends only the started part of the service; the service stays alive while
		// screens are bound to it.
		stopSelf();
	}

	// Stops, then reports the track that could not be played.
	private void fail() {
		// Read before stop, which replaces the text with the no-track string.
		String track = nowPlayingText;
		stop();
		Intent intent = new Intent("com.garvalix.tajwidmp3.broadcast.ERROR");
		intent.putExtra("com.garvalix.tajwidmp3.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, track));
		broadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		startPlayer();
	}

	/**
	 * The playlist decides the next track: the same one with repeat ONE_TRACK, the next of its
	 * order (shuffled or not) otherwise, none at the end with repeat OFF.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// With no playlist or no next track, stop ends playback and the started service.
		if ((playlist != null) && playlist.moveToNext(AdvanceMode.AUTOMATIC)) {
			startTrack(playlist.getCurrentItem());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		// A ducking loss is handled like any short loss: playback pauses rather than getting
		// quieter.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (state == PlayerState.Playing) {
				pause();
				// Set only when the loss interrupted playback, so a track the user had paused
				// stays paused when focus returns.
				autoplay = true;
			}
			break;
		case AudioManager.AUDIOFOCUS_GAIN:
			if (autoplay && (state == PlayerState.Paused)) {
				// Cleared before resuming, so a later gain does not resume again; the Paused check
				// skips resuming if a stop or a new track came in between.
				autoplay = false;
				startPlayer();
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			// A permanent loss pauses without autoplay, so a later gain does not resume.
			autoplay = false;
			pause();
			break;
		default:
			break;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist gets the state before the broadcast goes out, so a receiver that reads
			// the list sees the new state.
			playlist.setPlayerState(newState);
		}
		Intent intent = new Intent("com.garvalix.tajwidmp3.broadcast.STATE_CHANGED");
		// The state goes out as its enum name, so a receiver can turn it back with valueOf.
		intent.putExtra("com.garvalix.tajwidmp3.extra.STATE", newState.name());
		// From this service PLAYER_TYPE is always STREAM's ordinal.
		intent.putExtra("com.garvalix.tajwidmp3.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent("com.garvalix.tajwidmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.garvalix.tajwidmp3.extra.NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the list to play from; what plays goes on until a command says otherwise.
	 */
	public void setPlaylist(Playlist playlist) {
		// Only the reference is replaced; the player's state and current track reach the new list
		// only through applyPlaylist.
		this.playlist = playlist;
	}

	/**
	 * Brings a list just handed over in line with the player, without interrupting it: the list
	 * shows the player's state and, when it holds the player's track, points at it.
	 */
	public void applyPlaylist() {
		if (playlist != null) {
			playlist.setPlayerState(state);
			final int index = playlist.indexOfItem(currentItem);
			// When the list does not hold the track (index -1), the list keeps its own current
			// index.
			if (index != -1) {
				playlist.setCurrentIndex(index);
			}
		}
	}

	public void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}

	public PlayerState getState() {
		return state;
	}

	/**
	 * True while a prepared track is playing or paused.
	 */
	public boolean hasCurrentTrack() {
		return prepared;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current track's title (its URI without one), or R.string.no_track.
	 */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	// In milliseconds, -1 without a prepared track.
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	// In milliseconds, -1 without a prepared track.
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	/**
	 * Nothing is playing, paused or being prepared.
	 */
	public boolean isIdle() {
		return state == PlayerState.Stopped;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	/**
	 * Busy with a track: preparing or playing it.
	 */
	public boolean isActive() {
		return (state == PlayerState.Preparing) || (state == PlayerState.Playing);
	}

	/**
	 * Moves within the prepared track and reports the new position in POSITION_CHANGED.
	 */
	public void seekTo(int position) {
		if (prepared) {
			// Before onPrepared the request is dropped and no broadcast goes out.
			player.seekTo(position);
			Intent intent = new Intent("com.garvalix.tajwidmp3.broadcast.POSITION_CHANGED");
			// The broadcast carries the requested position, not a position read back from the
			// player.
			intent.putExtra("com.garvalix.tajwidmp3.extra.SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	public RepeatMode getRepeatMode() {
		// Without a playlist this returns OFF, and setRepeatMode below does nothing, so no mode is
		// kept for a later list.
		return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public PlaylistMode getPlaylistMode() {
		// Without a playlist this returns SEQUENTIAL.
		return (playlist != null) ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}
}
