/*
 * Shows one fixed audio playlist as a list with play, pause, previous and next controls, a seek
 * bar, shuffle and repeat indicators, and per-track context actions such as setting a ringtone,
 * sharing, caching and showing track info. The playlist is either built straight from resource
 * arrays or, when those arrays are expandable, loaded or expanded by Audio60872_PlaylistManager,
 * whose broadcasts are handled by Audio60872$PlaylistManagerReceiver. Playback runs in
 * AudioService: the activity binds in onStart, sends commands as intents through startService, and
 * learns of state through Audio60872$AudioServiceReceiver; the receivers are registered in onStart
 * and removed in onStop. Shuffle and repeat modes live in shared preferences, while list scroll
 * position and track-info dialog state are saved across recreation.
 */
package com.garvalix.tajwidmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio60872 extends SherlockListActivity implements OnClickListener {

	/**
	 * When true, the next updateListAdapter call that finds a service starts track 0 if the
	 * service is idle or active on another playlist, then clears the flag; onCreate sets it false.
	 */
	boolean needsPlaylistRefresh = false;
	/**
	 * True when the track arrays need the playlist manager; it decides whether onStop saves the
	 * playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the instance
	 * state so a recreated screen keeps the same menu.
	 */
	private boolean needRefreshAction = false;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can show it once the menu is built.
	 */
	private boolean startProgressWhenActionReady = false;
	private MenuItem refreshMenuItem;
	boolean showingTrackInfo = false;
	/**
	 * List scroll state taken from the restored bundle and applied once in onResume, then set back
	 * to null.
	 */
	private Parcelable listState;
	private boolean retainingInstance = false;
	private Audio60872$AudioServiceReceiver audioServiceReceiver;
	private Audio60872$SetRingtoneReceiver setRingtoneReceiver;
	private Audio60872$PlaylistManagerReceiver playlistManagerReceiver;
	private TrackLoadTask trackLoadTask;
	private static ActionBarThemer themeHelper = new ActionBarThemer();
	/**
	 * -1 means the theme style is not yet resolved; onCreate fills it from ActionBarHelper.
	 */
	int themeStyle = -1;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being loaded or shown; a non-null value in the saved state makes
	 * onCreate treat the dialog as still open.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Track-info fields filled from the loaded metadata; they are saved with the instance state so
	 * onPrepareDialog can fill the dialog again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private static boolean firstLaunch = true;

	/**
	 * The playlist this screen shows; it may be null until the playlist manager's broadcast
	 * installs one, so most users check it first.
	 */
	Playlist playlist;
	private int displayRotation = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast statusToast = null;

	private ImageView backgroundImage;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; both receivers
	 * compare it with the no_track string and it is saved across recreation.
	 */
	String statusText;

	// Member variables to store audio service information:
	boolean isServiceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
	 * while a connection is pending.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Null until a service connection supplies it and reset to null in onDestroy; nearly every
	 * playback command checks it before use.
	 */
	AudioService audioService;

	boolean seeking = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Added to adapter positions to get playlist indices; it is never assigned in this class, so
	 * it stays 0.
	 */
	private int listOffset;
	private TextView totalTimeView;
	TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Created with the activity, so runnables posted from onPrepareDialog run on the thread that
	 * created it after the current call returns.
	 */
	private final Handler handler = new Handler();

	SeekBar seekBar;

	/**
	 * Not read or written anywhere in this class.
	 */
	AudioCacheStore expandTask;

	boolean isCacheBound;
	AudioCacheService cacheService;

	/**
	 * Creates the text representation of the currently selected audio item.
	 * 
	 * @param item The currently selected AudioItem
	 * @return String containing a human-readable representation of the AudioItem
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "T", language "L", no speaker, book "B" gives "T (L, B)". A public URI is
		// then appended after a space. With no title the URI alone is used, and with neither it is
		// "". The result is wrapped in the listening_to string, or "" so that the callers fall
		// back to the app name.
		String text = "";
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String language = item.getLanguage();
				String speaker = item.getSpeaker();
				String book = item.getBook();
				boolean hasLanguage = language != null && language.length() > 0;
				boolean hasSpeaker = speaker != null && speaker.length() > 0;
				boolean hasBook = book != null && book.length() > 0;
				if (hasLanguage || hasSpeaker || hasBook) {
					text += " (";
					if (hasLanguage) {
						text += language;
						if (hasSpeaker) {
							text += ", " + speaker;
						}
						if (hasBook) {
							text += ", " + book;
						}
					} else if (hasSpeaker) {
						text += speaker;
						if (hasBook) {
							text += ", " + book;
						}
					} else if (hasBook) {
						text += book;
					}
					text += ")";
				}
				if (item.hasPublicUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			} else {
				text = item.getUri();
				if (text != null && text.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		}
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Hands one playlist track to SetRingtoneService after checking in order: external storage
	 * mounted, a playlist present, a valid index with an item, not a live stream, and for
	 * ringtones a phone radio. Each failed check shows a long toast instead. getSoundTypeName
	 * throws IllegalArgumentException for any soundType other than the three RingtoneManager
	 * types, including in the toast branches. The service's outcome is not awaited here.
	 */
	private void setAsSound(int listPosition, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(listPosition)) {
					item = playlist.getItem(listPosition);
				}
				if (item != null) {
					if (item.getSourceType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						// hasTelephony is false only on devices whose phone type is NONE, so
						// ringtones are refused there while notification and alarm sounds still go
						// ahead.
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(
									"com.garvalix.tajwidmp3.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.garvalix.tajwidmp3.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
								"com.garvalix.tajwidmp3.SetRingtoneService.RINGTONE_TYPE",
								soundType);
							startService(intent);
						}
					}
				} else {
					Toast
							.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing loadLimit as the maximum
	 * age in milliseconds; onCreate passes 0 while track info is shown or restored and one day
	 * otherwise. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long loadLimit) {
		Intent intent = new Intent(
				"com.garvalix.tajwidmp3.Audio60872.PlaylistManager.action.LOAD", null, this,
				Audio60872_PlaylistManager.class);
		intent.putExtra(
				"com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME",
				Audio60872.PLAYLIST_FILENAME);
		intent.putExtra(
				"com.garvalix.tajwidmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				loadLimit);
		startService(intent);
	}

	/**
	 * Creates the PlaylistAdapter the first time and later swaps the current playlist into the
	 * existing one, so the list view keeps one adapter. The list scroll position saved by
	 * saveListPosition is then restored, and a pending needsPlaylistRefresh may start playback at
	 * track 0.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio60872));
			} else {
				// The cast assumes any adapter already set came from this method.
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listPosition = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				// Example: listIndex 5 and listTop -20 put row 5 at the top, scrolled up by 20
				// pixels. getListView is used here rather than the listView argument.
				getListView().setSelectionFromTop(listPosition, listTop);
			}
			if (needsPlaylistRefresh && playlist != null && audioService != null) {
				boolean differentPlaylist = !playlist.matches(audioService.getPlaylist());
				// Example: the service is playing another screen's playlist, so differentPlaylist
				// is true and track 0 of this playlist starts; if it is already active on this
				// playlist nothing restarts.
				if (audioService.isIdle() || (audioService.isActive() && differentPlaylist)) {
					playTrack(0);
				}
				needsPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Only SHUFFLE shows the on icon; SEQUENTIAL and any other mode show the off icon. A missing
	 * indicator view is skipped.
	 */
	void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleImage
							.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleImage
							.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleImage
							.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, then stores it under
	 * PLAYLIST_MODE in the shared preferences that getPlaylistMode reads. A null or empty toast
	 * shows no message.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toast) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				// The service playlist is shuffled only when its order differs from the freshly
				// shuffled activity playlist; when both are the same object it already has the new
				// order and is not shuffled a second time.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences settings = getSharedPreferences("com.garvalix.tajwidmp3.AudioActivity",
			MODE_PRIVATE);
		if (settings != null) {
			Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes the preference before returning, so a getPlaylistMode call right
				// after sees the new value.
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showMessage(toast);
		}
	}

	/**
	 * Any mode other than ONE_TRACK and ALL_TRACKS shows the off icon.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * The service receives the repeat mode directly rather than through its playlist, and the
	 * choice is stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences("com.garvalix.tajwidmp3.AudioActivity",
			MODE_PRIVATE);
		if (settings != null) {
			Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showMessage(toast);
		}
	}

	/**
	 * Reuses one Toast, so quick successive toggles replace its text instead of queuing several
	 * toasts; null or empty messages are ignored.
	 */
	@SuppressWarnings("deprecation")
	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * The pause button is shown only when playing and the service is on this playlist, otherwise
	 * the play button; one is GONE whenever the other is VISIBLE. Both views are looked up lazily
	 * and skipped if absent.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns whether the given track has already been downloaded to the cache.
	 */
	boolean isCached(String uri) {
		// The file path is the one the cache service derives for the URI; without a bound cache
		// service or with an empty URI the answer is false.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes position the playlist's current index and sends the service a play intent with that
	 * TRACK_INDEX, after handing it this playlist with autoplay off. Nothing happens without a
	 * service reference or when the adapter has no item there; getListAdapter must already be set,
	 * since its result is used unchecked. An unbound service is bound with the same intent.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.applyPlaylist();
				audioService.setAutoplay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				intent.putExtra(
						"com.garvalix.tajwidmp3.extra.TRACK_INDEX",
						position);
				startService(intent);
				// Clearing the cached title view makes the next updateSeekBar look it up again and
				// set the title from the service's now-playing text.
				trackTitleView = null;
				if (!isServiceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Carries the service's current track and player state over to a newly
	 * loaded playlist and hands that playlist to the service.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The index is carried over only when the service holds a different playlist
				// object that matches the new one; when it holds the activity's current playlist
				// object nothing is copied.
				Playlist.resetTracker();
				if (!servicePlaylist.isSameObject(playlist)) {
					// A service playlist that does not match the new one is left alone and the new
					// playlist is not handed over.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service playlist's index is reused when it still points at the item the
					// service is playing; otherwise the current item is looked up in the new
					// playlist, first as an item and then by URI. Example: index 3 holds another
					// track, so the new playlist is searched and may yield 5 or -1.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the player state lets the rows of the new playlist show whether the
				// service is playing, paused or stopped.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.applyPlaylist();
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Throws IllegalArgumentException for any value other than TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getSoundTypeName(int soundType) {
		String name = "";
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	final void setTrackTitle(String title) {
		// statusText is set before the view lookup, so it is kept even when the title view is
		// missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a playlist shell with the path, modes and owner but no tracks, publishes it as the
	 * manager's current playlist, and asks the manager to fill it from the four resource arrays
	 * and save it afterwards. The spinner stays until PLAYLIST_EXPANDED or an ERROR with
	 * ERROR_EXPANDING arrives. If the builder returns null, a toast is shown and the list is
	 * redrawn with the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.garvalix.tajwidmp3.Audio60872.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio60872_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setPath("Audio60872/playlist_459540_503402_60872")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (newPlaylist != null) {
			Audio60872_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra(
					"com.garvalix.tajwidmp3.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio60872_track_files);
			intent.putExtra(
					"com.garvalix.tajwidmp3.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio60872_track_titles);
			intent.putExtra(
					"com.garvalix.tajwidmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio60872_track_descriptions);
			intent.putExtra(
					"com.garvalix.tajwidmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio60872_track_types);
			intent.putExtra(
					"com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME",
					Audio60872.PLAYLIST_FILENAME);
			intent.putExtra(
					"com.garvalix.tajwidmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Reads the stored REPEAT_MODE, defaulting to OFF; valueOf throws if the stored text is not a
	 * RepeatMode name. The fallback to the playlist, then the service, then OFF runs only when the
	 * preferences object is null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.garvalix.tajwidmp3.AudioActivity",
			MODE_PRIVATE);
		if (settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE",
				RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads PLAYLIST_MODE in the same way as getRepeatMode, defaulting to SEQUENTIAL and falling
	 * back to the playlist or service only when the preferences object is null.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences settings = getSharedPreferences("com.garvalix.tajwidmp3.AudioActivity",
			MODE_PRIVATE);
		if (settings != null) {
			playlistMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE",
				PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the first visible row and the pixel offset of its top in the activity's private
	 * preferences, where updateListAdapter reads them back. Example: row 5 first with its top at
	 * -20 stores listIndex 5 and listTop -20; an empty list stores top 0. The player state and
	 * current track are written too but not read in this class.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		int listTop = firstView == null ? 0 : firstView.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isPlayingThisPlaylist() {
		// False whenever the service or the playlist is null; otherwise Playlist.matches decides.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Defaults to true when no TelephonyManager is available, so only a reported phone type NONE
	 * counts as no telephony.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}

	/**
	 * Chooses the share text in order: the service's now-playing text unless it is no_track,
	 * followed by the current item's public URI; else the activity playlist's current item through
	 * buildNowPlayingText; else the app name. The result is a plain-text ACTION_SEND intent.
	 */
	private Intent createShareIntent() {
		String listeningText = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				listeningText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasPublicUri()) {
				if (listeningText.length() > 0) {
					listeningText += " ";
				}
				listeningText += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			listeningText = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (listeningText.length() == 0) {
			listeningText = getString(R.string.listening_to,
				ActionBarHelper.getAppName(this, themeStyle));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
		return shareIntent;
	}

	/**
	 * Until onCreateOptionsMenu has found the refresh item, the request is kept in
	 * startProgressWhenActionReady and replayed there.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Removing the action view restores the normal refresh icon; the pending flag is cleared even
	 * when the item is missing.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Looks the seek bar up again on each call, since onStop clears the field. It is enabled only
	 * while the service is on this playlist, takes the service duration as maximum, and shows
	 * position and duration with -1 shown as 0:00. A new SeekBarListener is attached each time and
	 * the buttons are set from the service's playing state.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// seekUpdater is posted one second ahead only while the service is
						// playing, so a paused or stopped track gets no periodic updates from
						// here.
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is published to the manager before the SAVE intent is sent, because the intent
	 * carries only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.garvalix.tajwidmp3.Audio60872.PlaylistManager.action.SAVE", null, this,
				Audio60872_PlaylistManager.class);
		intent.putExtra(
				"com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME",
				Audio60872.PLAYLIST_FILENAME);
		Audio60872_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// ActivityTracker is told before super.onBackPressed, which may finish the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist before the play intent, so play starts
					// this screen's tracks even after another playlist was playing.
					audioService.setPlaylist(playlist);
					audioService.applyPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					intent.putExtra(
						"com.garvalix.tajwidmp3.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.garvalix.tajwidmp3.extra.PLAYER_TYPE",
							0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio60872");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode playlistMode = getPlaylistMode();
				if (playlistMode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		// onCreateContextMenu stores the adapter position as the item id and the action as the
		// group id; an id of -1 goes straight to super. Example: row 2 with listOffset 0 gives
		// playlist index 2.
		int listPosition = item.getItemId();
		if (listPosition != -1) {
			handled = true;
			listPosition = listOffset + listPosition;
			AudioItem audioItem;
			switch (item.getGroupId()) {
				// The enabled flags are checked again here, so a disabled action does nothing even
				// if its item was shown.
				case 1: // ringtone
					if (ringtoneMenuEnabled) {
						setAsSound(listPosition, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2: // notification sound
					if (notificationMenuEnabled) {
						setAsSound(listPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3: // alarm sound
					if (alarmMenuEnabled) {
						setAsSound(listPosition, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4: // share
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							// The share text is built from the selected row's item, not from what
							// the service is playing, and falls back to the app name when empty.
							audioItem = playlist.getItem(listPosition);
							if (audioItem != null) {
								String listeningText = buildNowPlayingText(audioItem);
								if (listeningText.length() == 0) {
									listeningText = getString(R.string.listening_to,
										ActionBarHelper.getAppName(this, themeStyle));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6: // track info
					if (playlist != null) {
						audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							audioItem.getSourceType().isLiveStream();
							trackInfoItem = audioItem;
							// The loading dialog's onPrepareDialog starts the info task for
							// trackInfoItem, so it must be set before showDialog.
							showDialog(Audio60872.DIALOG_TRACK_INFO_LOADING);
						}
					}
					break;
				case 11: // download and play
					if (playlist != null) {
						audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							// Only cacheable, non-live items are downloaded. With a bound cache
							// service the call is direct; otherwise a DOWNLOAD intent starts
							// AudioCacheService with AUTOPLAY true, matching the third download
							// argument.
							if (audioItem.isCacheable()) {
								if (!audioItem.getSourceType().isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.getUri(), false,
												true);
									} else {
										Intent intent = new Intent(
												"com.garvalix.tajwidmp3.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra(
												"com.garvalix.tajwidmp3.extra.FROM_URI",
												audioItem.getUri());
										intent.putExtra(
												"com.garvalix.tajwidmp3.extra.AUTOPLAY",
												true);
										startService(intent);
									}
									Analytics.trackEvent("Audio",
										"Play",
										"Audio60872");
								}
							}
						}
					}
					break;
				case 12: // download only
					if (playlist != null) {
						audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							if (audioItem.isCacheable()) {
								if (!audioItem.getSourceType().isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.getUri(), false,
												false);
									} else {
										Intent intent = new Intent(
												"com.garvalix.tajwidmp3.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra(
												"com.garvalix.tajwidmp3.extra.FROM_URI",
												audioItem.getUri());
										intent.putExtra(
												"com.garvalix.tajwidmp3.extra.AUTOPLAY",
												false);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				case 14:
					playTrack(listPosition);
					Analytics.trackEvent("Audio", "Play", "Audio60872");
					break;
				case 15:
					playTrack(listPosition);
					Analytics.trackEvent("Audio", "Play", "Audio60872");
					break;
				case 16: // pause
					// Pause acts only when the row is the current track of the playlist the
					// service is playing; any other row is ignored.
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
						boolean isCurrentTrack = playlist.isCurrentIndex(listPosition);
						if (isCurrentPlaylist && isCurrentTrack) {
							audioService.applyPlaylist();
							audioService.setAutoplay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
						boolean isCurrentTrack = playlist.isCurrentIndex(listPosition);
						if (isCurrentPlaylist && isCurrentTrack) {
							audioService.applyPlaylist();
							audioService.setAutoplay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18: // reset the saved position
					// For the current track of the service's playlist the service seeks to 0 and
					// the stored resume point is cleared when the cache service is bound; for any
					// other row only the stored resume point is cleared, and only with a bound
					// cache service. The list is redrawn only if something changed.
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
						boolean isCurrentTrack = playlist.isCurrentIndex(listPosition);
						boolean needsRefresh = false;
						if (isCurrentPlaylist && isCurrentTrack) {
							audioService.applyPlaylist();
							audioService.setAutoplay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setResumePosition(playlist.getUri(listPosition), 0);
							}
							needsRefresh = true;
						} else {
							if (cacheService != null) {
								cacheService.setResumePosition(playlist.getUri(listPosition), 0);
								needsRefresh = true;
							}
						}
						if (needsRefresh) {
							BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
							if (baseAdapter != null) {
								baseAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // remove from cache
					if (playlist != null) {
						audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							if (cacheService != null) {
								// A bound cache service deletes the file directly; otherwise a
								// DELETE intent asks AudioCacheService to do it.
								cacheService.deleteCachedFile(audioItem.getUri());
							} else {
								Intent intent = new Intent(
										"com.garvalix.tajwidmp3.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.garvalix.tajwidmp3.extra.FROM_URI",
										audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the screen in order: inflate the music controls, wire the buttons, apply the theme,
	 * register the list for context menus, load the background, restore saved state, then choose
	 * how the playlist arrives. If the manager is idle, an expandable playlist is loaded from the
	 * saved file and a plain one is built from the resource arrays; if the manager is busy, its
	 * broadcast will deliver the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean resumeShowingTrackInfo = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the ids from music_controls.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			// When inflation gives no view the stub is hidden, and the later lookups of play,
			// pause and the other buttons find nothing and are skipped.
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView) inflatedView
						.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						// parseColor throws IllegalArgumentException for text it cannot read, and
						// the title then keeps the layout's color.
						trackTitleView.setTextColor(ColorParser.parseColor("#ffffff"));
					} catch (IllegalArgumentException e) {
						// Do nothing
					}
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		Analytics.init(this);
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeStyle(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
				themeHelper.resolveTheme(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeStyle);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio60872_background_image);
		}
		// A non-null trackInfoItem in the bundle means the info dialog was loading or open, which
		// makes the load below use a limit of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (trackInfoItem != null) {
				resumeShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean(
					Audio60872.START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		// Any refresh request from an earlier instance is dropped; only a later assignment would
		// turn it on again.
		needsPlaylistRefresh = false;
		if (!Audio60872_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio60872_track_types,
					R.array.Audio60872_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long loadLimit;
				// PLAYLIST_MAX_AGE_MILLISECS is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day;
				// while track info is involved 0 is passed instead.
				if (showingTrackInfo || resumeShowingTrackInfo) {
					loadLimit = 0;
				} else {
					loadLimit = Audio60872.PLAYLIST_MAX_AGE_MILLISECS;
				}
				startPlaylistLoad(loadLimit);
			} else {
				// A playlist that needs no expansion is built at once from the four resource
				// arrays with the stored modes and shown straight away.
				playlist = new PlaylistBuilder(this)
						.setPath("Audio60872/playlist_459540_503402_60872")
						.addTracks(this,
								R.array.Audio60872_track_files,
								R.array.Audio60872_track_titles,
								R.array.Audio60872_track_descriptions,
								R.array.Audio60872_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				updateListAdapter(listView);
			}
		} else {
			// A fresh start has no saved flags, so expandability is worked out here; after
			// recreation the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio60872_track_types,
						R.array.Audio60872_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio60872_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		AppInitializer.initialize(this);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The rotation is stored only when a default display is returned.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Adds track info for rows with an item, and ringtone, notification, alarm and share entries
	 * when enabled, with ringtone also needing telephony. Each item's id is the adapter position
	 * and its group id is the action code that onContextItemSelected switches on. Rows outside the
	 * playlist get no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		int listPosition = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(listPosition)) {
			AudioItem audioItem = playlist.getItem(listPosition);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(
					6,
					info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(
					1,
					info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(
					2,
					info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(
					3,
					info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(
					4,
					info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * showDialog creates each dialog once through this method and later reuses it, so content that
	 * changes is filled in onPrepareDialog. Id 0 is built by DialogHelper, and unknown ids go to
	 * super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case Audio60872.DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info,
					null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
					trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).setOnCancelListener(
					new TrackInfoCancelListener(this)).create();
				break;
			}
			case Audio60872.DIALOG_TRACK_INFO_LOADING: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new TrackInfoLoadingCancelListener(this));
				dialog = progressDialog;
				break;
			}
			case 0:
				dialog = DialogHelper.createDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share provider gets an intent built now, so its text reflects the track at menu
	 * creation. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested earlier is shown once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonMenu(inflater, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		// Cancelling the info task stops its callback from touching this destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// The background drawables are detached so the image view no longer holds them after
		// destruction.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		int listPosition = listOffset + position;
		// Any row at or after listOffset starts playback at that playlist index.
		if (listPosition >= 0) {
			playTrack(listPosition);
			Analytics.trackEvent("Audio", "Play", "Audio60872");
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Items marked handled stop here; the shuffle items are not marked, so they also pass to
	 * ActionBarHelper and super. Repeat items count as handled only when a playlist exists, and
	 * goto_current_track always shows the no_current_track toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so updateListAdapter can restore it after the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				Analytics.trackEvent("Audio", "Refresh", "Audio60872");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}
		return handled || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// Saving on every pause keeps the stored list position current for the next
		// updateListAdapter.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll restore is posted so it runs after the dialog has laid
							// out its text and the saved offset can be reached.
							scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_LOADING) {
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				boolean isRemote = audioItem.getSourceType().isLiveStream();
				trackInfoItem = audioItem;
				if (isRemote) {
					RemoteTrackInfoListener callback = new RemoteTrackInfoListener(this, audioItem);
					RemoteInfoTask task = new RemoteInfoTask(callback);
					trackInfoTask = task;
					task.execute(audioItem.getUri());
				} else {
					TrackInfoListener callback = new TrackInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String fileName = audioItem.getUri();
							// A restored screen may still wait for its playlist; the manager
							// holds the one the item came from.
							Playlist source = (playlist != null) ? playlist
									: Audio60872_PlaylistManager.getCurrentPlaylist();
							// Example: folder "tracks" and URI "a.mp3" open the asset
							// "tracks/a.mp3"; with a null or empty folder the URI is opened as is.
							String folder = (source != null) ? source.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							task.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							// Clearing the task and item means the failed load is not resumed
							// after recreation.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, audioItem));
							}
						}
					} else {
						AudioInfoTask task = new AudioInfoTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.getUri());
					}
				}
			} else {
				if (handler != null) {
					handler.post(new MissingTrackInfoRunnable(this));
				}
				Analytics
						.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogHelper.prepareDialog(dialog);
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; modes other than
	 * the named cases check the off entries.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				PlaylistMode playlistMode = getPlaylistMode();
				int playlistModeMenuItemID;
				if (playlistMode == PlaylistMode.SEQUENTIAL) {
					playlistModeMenuItemID = R.id.shuffle_mode_off;
				} else {
					playlistModeMenuItemID = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(playlistModeMenuItemID);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatModeMenuItemID = 0;
				switch (repeatMode) {
					case OFF:
						repeatModeMenuItemID = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeMenuItemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeMenuItemID = R.id.repeat_mode_all;
						break;
					default:
						repeatModeMenuItemID = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(repeatModeMenuItemID);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. An EXPANDED status expands again, a SAVED
		// status reloads with the one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio60872_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(Audio60872.PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is held for onResume, which restores it on the list view.
		listState = savedInstanceState.getParcelable(Audio60872.LIST_STATE_KEY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restored only once; later resumes keep the scroll the user left.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is saved in the bundle as well as held in the field.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(Audio60872.LIST_STATE_KEY, listState);
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View innerView = trackInfoView.findViewById(R.id.scrollview);
			if (innerView != null) {
				// The dialog's scroll offset is read only while it is showing; otherwise it is not
				// written and onCreate's default of 0 applies.
				trackInfoScrollY = innerView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(Audio60872.START_PROGRESS_WHEN_ACTION_READY,
			startProgressWhenActionReady);
		outState.putBoolean(Audio60872.NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(Audio60872.PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(Audio60872.STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds to the audio service once, guarded by both bind flags, and registers each of the three
	 * receivers if not already registered. updateSeekBar then runs, though a service reference may
	 * still be missing, in which case the seek bar is only disabled.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeStyle);
		streamType = PodcastPreferences.getPlayerType(this);

		if (!isServiceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.garvalix.tajwidmp3.audio.action.START", null,
				this, AudioService.class);
			// PLAYER_TYPE 0 matches the value the play button sends.
			intent.putExtra("com.garvalix.tajwidmp3.extra.PLAYER_TYPE",
				0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.garvalix.tajwidmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvalix.tajwidmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvalix.tajwidmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvalix.tajwidmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvalix.tajwidmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio60872$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.garvalix.tajwidmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garvalix.tajwidmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio60872$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio60872$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateSeekBar();
		Analytics.startSession(this, "Audio");
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * track load task, unbinds, unregisters the receivers, and clears the cached views so the next
	 * start looks them up again. Unbinding also happens when a bind was only requested, so a
	 * pending connection is dropped too.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio60872_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (trackLoadTask != null) {
			trackLoadTask.cancel(true);
			trackLoadTask = null;
		}
		if (isServiceBound || serviceBindRequested) {
			unbindService(playerConnection);
			isServiceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Passed to bindService in onStart and playTrack and to unbindService in onStop.
	 */
	private ServiceConnection playerConnection = new PlaylistServiceConnection(
		this);

	private ServiceConnection cacheConnection = new CacheServiceConnection(
		this);
	/**
	 * Started and stopped by Audio60872$AudioServiceReceiver as the player starts, pauses or
	 * stops.
	 */
	PeriodicUpdater progressIndicator = new PeriodicUpdater(
		new ProgressListener(this));

	/**
	 * Posted by updateSeekBar one second ahead while the service is playing.
	 */
	Runnable seekUpdater = new SeekBarUpdater(this);

	/**
	 * Dialog ids for showDialog; id 0 is the one built by DialogHelper.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_LOADING = 3;

	private static final String PLAYLIST_FILENAME = "Audio60872_playlist.json";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds, one day; onCreate and onRestart pass it as
	 * the load age limit.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 1000L * 60L // Seconds
			* (60L // Minutes
					* (24L // Hours
					));

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; renaming one loses that value on the
	 * next recreation.
	 */
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";

	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String LIST_STATE_KEY = "listState";

}
