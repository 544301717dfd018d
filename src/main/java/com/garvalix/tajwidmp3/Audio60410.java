/*
 * Shows one bundled audio playlist with player controls and drives a bound AudioService that does
 * the playback. onCreate builds the list straight from resource arrays or, when the list is
 * expandable, asks the Audio60410_PlaylistManager service to load or expand it, with the results
 * coming back by broadcast. onStart binds the player and registers three receivers, and onStop
 * undoes both. Shuffle and repeat choices are kept in shared preferences and copied into the local
 * playlist and the service's list. isPlayingThisPlaylist gates most controls. When the service
 * plays another list, prev and next only move the local cursor.
 */
package com.garvalix.tajwidmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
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

/**
 * A single onClick serves play, pause, stop, prev, next and the shuffle and repeat boxes, each
 * told apart by its view id.
 */
public class Audio60410 extends SherlockListActivity implements View.OnClickListener {
	private static ActionBarThemer themeManager = new ActionBarThemer();
	private static boolean firstLaunch = true;
	/**
	 * -1 means not yet resolved. onCreate fills it from ActionBarHelper once per instance.
	 */
	int themeStyle = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private boolean playlistExpandable;
	/**
	 * Scroll offset of the track info dialog, written to the bundle and read back on recreation.
	 */
	int                      trackInfoScrollY;
	/**
	 * Added to each list position to get a playlist index.
	 */
	private int              listOffset;
	String                   trackInfoTitle;
	String                   trackInfoAlbum;
	String                   trackInfoArtist;
	String                   trackInfoYear;
	String                   trackInfoShoutcast;
	String                   trackInfoDescription;
	/**
	 * Track whose info is being read. It survives recreation through the bundle so that preparing
	 * dialog 3 can start the read again.
	 */
	AudioItem                pendingTrackInfoItem;
	/**
	 * List scroll state taken in onRestoreInstanceState and applied once in onResume, then
	 * cleared.
	 */
	private Parcelable       savedListState;
	private TextView         trackTitleView;
	SeekBar                  seekBar;
	private TextView         totalTimeView;
	TextView                 currentTimeView;
	private View             trackInfoView;
	private MenuItem         refreshMenuItem;
	/**
	 * Set by onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean          retainingConfiguration;
	private boolean          needRefreshAction;
	/**
	 * Set when showProgress runs before the refresh menu item exists. onCreateOptionsMenu then
	 * shows the spinner.
	 */
	private boolean          progressPending;
	/**
	 * When set, the next updateListAdapter call with a bound service may start track 0 and then
	 * clears the flag.
	 */
	boolean                  needsListRefresh;
	Playlist                 playlist;
	private ImageView        backgroundImageView;
	private Audio60410$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio60410$AudioServiceReceiver    audioServiceReceiver;
	private Audio60410$SetRingtoneReceiver     setRingtoneReceiver;
	AudioService             audioService;
	AudioCacheService        audioCacheService;
	private ImageButton 	 playButton, pauseButton;
	boolean                  autoStart;
	/**
	 * Last text passed to setTrackTitle. The receivers compare it with the no_track placeholder
	 * and onSaveInstanceState stores it.
	 */
	String statusText;
	boolean                  showingTrackInfo;
	private Toast            toast                = null;
	boolean                  serviceBound         = false;
	/**
	 * Stops onStart from calling bindService again before a connection is made. onStop unbinds
	 * when either flag is set and clears both.
	 */
	private boolean          bindRequested        = false;
	private boolean          allowRingtone        = true;
	private boolean          allowNotificationSound = true;
	private boolean          allowAlarmSound      = true;
	private boolean          allowShare           = true;
	private boolean          showShareAction      = true;
	private int              rotation             = -1;
	boolean                  initialized         = false;
	AudioCacheStore          pendingPlaylist;
	/**
	 * Built during field initialisation on the activity's thread, so the runnables posted to it
	 * run on the UI thread.
	 */
	private final Handler    handler             = new Handler();
	private PlaylistLoadTask playlistLoadTask;
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	/**
	 * Started by startPositionUpdater and stopped by resetPositionView. It ticks through
	 * ProgressTick.
	 */
	PeriodicUpdater positionUpdater = new PeriodicUpdater(new ProgressTick(this));
	/**
	 * Posted on the seek bar one second after updateSeekBar when the service is playing.
	 */
	Runnable progressRunnable = new PositionRunnable(this);
	TrackInfoTask trackInfoTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
               
        setContentView(R.layout.audio_list);
        
        // Passing View.NO_ID as the inflated id lets the inflated layout keep its own ids,
        // which the findViewById calls below rely on.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
        	musicControlStub.setLayoutResource(R.layout.music_controls);
        	musicControlStub.setInflatedId(View.NO_ID);
        	View view = musicControlStub.inflate();
        	if (view == null) {
        		musicControlStub.setVisibility(View.GONE);
        	}
        	else {
        		TextView controlsTitleView = (TextView)view.findViewById(R.id.track_title);
        		if (controlsTitleView != null) {
        			try {
        				// If the color cannot be parsed, the layout's own color stays.
        				controlsTitleView.setTextColor(ColorParser.parseColor("#ffffff"));
        			}
        			catch (IllegalArgumentException e) {
        			}
        		}
        	}
        }

        // updatePlayPauseButtons may already have cached the buttons, so only the missing ones are
        // looked up here.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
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
        // The theme style is resolved once and reused by onStart, sharing and the menus.
        if (themeStyle == -1) {
        	themeStyle = ActionBarHelper.getThemeStyle(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActionBarHelper.setupActionBar(actionBar, false, themeManager.resolveTheme(this, "classic"));
        	ActionBarHelper.applyTheme(this, actionBar, themeStyle);
        }

        ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        backgroundImageView = (ImageView)findViewById(R.id.background_image);
        if (backgroundImageView != null) {
        	ImageLoader.loadImage(backgroundImageView, getResources(), R.drawable.audio60410_background_image);
        }

    	boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo          = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem      = savedInstanceState.getParcelable("GettingTrackInfo");
            // A shown info dialog or a pending info read counts as restoring, which sets the max
            // age of the playlist load below to 0.
            restoringTrackInfo        = showingTrackInfo || (pendingTrackInfoItem != null);
            trackInfoTitle            = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum            = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist           = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear             = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast        = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription      = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY          = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText                = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	// The saved title is shown again before the service reports anything.
            	setTrackTitle(statusText);
            }
            // A spinner request that was pending before recreation is carried over so the new menu
            // can show it.
            progressPending           = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction         = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable        = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        needsListRefresh = false;
        // If the manager is already loading or expanding, its result will arrive by broadcast, so
        // no new request is sent.
        if (!Audio60410_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list can be expanded is decided from the track type and file resource
            // arrays.
            playlistExpandable    = Playlist.isExpandable(this, R.array.Audio60410_track_types, R.array.Audio60410_track_files);
       		if (playlistExpandable) {
       			needRefreshAction = true;
       			// The max age is one day, or 0 while the track info dialog is being restored.
       			loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
        	} else {
            	// A list that cannot be expanded is built at once from four parallel resource
            	// arrays, so the adapter and indicators can be set up in this call.
            	playlist = new PlaylistBuilder(this).setPath("Audio60410/playlist_459540_503402_60410").addTracks(this, R.array.Audio60410_track_files, R.array.Audio60410_track_titles, R.array.Audio60410_track_descriptions, R.array.Audio60410_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
            	updateListAdapter(listView);
            	updateIndicators();
       		}
       	}
        else {
        	// After recreation these flags came from the bundle, so only a fresh start works them
        	// out again.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio60410_track_types, R.array.Audio60410_track_files);
        		needRefreshAction  = playlistExpandable;
        	}
        	// An expansion already in progress gets its spinner back on the new screen.
        	if (Audio60410_PlaylistManager.isExpanding(this)) {
        		showProgress();
        	}
        }
      	
        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        AppInitializer.initialize(this);
        
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display currentDisplay = wm.getDefaultDisplay();
        if (currentDisplay != null) {
            // Rotation of the default display. It stays -1 when no display is returned.
            rotation = currentDisplay.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // listOffset turns the adapter position into a playlist index. With an offset of 0, row 3
        // is track 3.
        int selection = info.position + listOffset;
        if ((playlist != null) && playlist.isValidIndex(selection)) {
        	AudioItem item = playlist.getItem(selection);
        	if (item != null) {
        		menu.setHeaderTitle(item.getTitle());
        		// Each item's id is the adapter position, not the playlist index. The group id
        		// picks the action in onContextItemSelected.
        		menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        	}
        	else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
       		}
        	// The ringtone entry needs a phone radio. Notification and alarm entries are offered
        	// without one.
        	if (allowRingtone && hasTelephony()) {
        		menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
        	}
        	if (allowNotificationSound) {
        		menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (allowAlarmSound) {
        		menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (allowShare) {
        		menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        	}
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	int itemId = item.getItemId();
    	// An id of -1 cannot be a row position, so such items go to the superclass.
    	if (itemId == -1) {
    		return super.onContextItemSelected(item);
    	}
    	// Rebuilds the playlist index from the row position stored as the item id.
    	int selection = listOffset + itemId;
    	switch (item.getGroupId()) {
    	case 1:
    		// The allow flags are checked again here, not only when the menu is built.
    		if (allowRingtone) {
    			setAsRingtone(selection, RingtoneManager.TYPE_RINGTONE);
    		}
    		break;

    	case 2:
    		if (allowNotificationSound) {
    			setAsRingtone(selection, RingtoneManager.TYPE_NOTIFICATION);
    		}
    		break;

    	case 3:
    		if (allowAlarmSound) {
    			setAsRingtone(selection, RingtoneManager.TYPE_ALARM);
    		}
    		break;

    	case 4:
    		if (allowShare) {
    			Intent intent;
    			if (playlist != null) {
    				AudioItem trackItem = playlist.getItem(selection);
    				if (trackItem != null) {
    					String shareMessage = buildTrackTitle(trackItem);
    					// buildTrackTitle returns an empty string when the item has neither a
    					// title nor a URI. The app name is shared instead.
    					if (shareMessage.length() == 0) {
    						shareMessage = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeStyle));
    					}
    					intent = new Intent(Intent.ACTION_SEND);
    					intent.setType("text/plain");
    					intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
    				}
    				else {
    					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    					intent = null;
    				}
    			}
    			else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				intent = null;
    			}
    			if (intent != null) {
    				startActivity(intent);
    			}
    		}
    		break;

    	case 6:
    		if (playlist != null) {
    			AudioItem trackItem = playlist.getItem(selection);
    			if (trackItem != null) {
    				trackItem.getSourceType().isLiveStream();
    				pendingTrackInfoItem = trackItem;
    				// Dialog 3 is the progress dialog. onPrepareDialog starts the info read for
    				// pendingTrackInfoItem.
    				showDialog(3);
    			}
    		}
    		break;

    	case 11:
    		if (playlist != null) {
    			AudioItem trackItem = playlist.getItem(selection);
    			// Only cacheable tracks that are not live streams are downloaded here, and this
    			// case asks for autoplay.
    			if ((trackItem != null) && trackItem.isCacheable() && !trackItem.getSourceType().isLiveStream()) {
    				if (audioCacheService != null) {
    					audioCacheService.download(trackItem.getUri(), false, true);
    				}
    				else {
    					// With no bound cache service, the same request goes by intent through the
    					// application context, carrying the URI and the autoplay flag.
    					Intent intent = new Intent("com.garvalix.tajwidmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("com.garvalix.tajwidmp3.extra.FROM_URI", trackItem.getUri());
    					intent.putExtra("com.garvalix.tajwidmp3.extra.AUTOPLAY", true);
    					startService(intent);
    				}
    				Analytics.trackEvent("Audio", "Play", "Audio60410");
    			}
    		}
    		break;

    	case 12:
    		if (playlist != null) {
    			AudioItem trackItem = playlist.getItem(selection);
    			// Same checks as the download above, but with autoplay off in both the direct call
    			// and the intent.
    			if ((trackItem != null) && trackItem.isCacheable() && !trackItem.getSourceType().isLiveStream()) {
    				if (audioCacheService != null) {
    					audioCacheService.download(trackItem.getUri(), false, false);
    				}
    				else {
    					Intent intent = new Intent("com.garvalix.tajwidmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("com.garvalix.tajwidmp3.extra.FROM_URI", trackItem.getUri());
    					intent.putExtra("com.garvalix.tajwidmp3.extra.AUTOPLAY", false);
    					startService(intent);
    				}
    			}
    		}
    		break;

    	case 13:
    		// Cancelling needs a bound cache service. Without one, nothing is sent.
    		if ((playlist != null) && (audioCacheService != null)) {
    			AudioItem trackItem = playlist.getItem(selection);
    			if (trackItem != null) {
    				audioCacheService.cancelDownload(trackItem.getUri());
    			}
    		}
    		break;

    	// Groups 14 and 15 both play the selected track and record the same event.
    	case 14:
    		playTrack(selection);
    		Analytics.trackEvent("Audio", "Play", "Audio60410");
    		break;

    	case 15:
    		playTrack(selection);
    		Analytics.trackEvent("Audio", "Play", "Audio60410");
    		break;

    	case 16:
    		// Acts only when the service is playing this list and the selection is its current
    		// track. applyPlaylist and setAutoplay(false) run before the pause intent is sent.
    		if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
    			audioService.applyPlaylist();
    			audioService.setAutoplay(false);
    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    		}
    		break;

    	case 17:
    		// Stop uses the same guard and order of calls as pause, sending the stop action
    		// instead.
    		if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
    			audioService.applyPlaylist();
    			audioService.setAutoplay(false);
    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		}
    		break;

    	case 18:
    		if ((audioService != null) && (playlist != null)) {
    			boolean changed;
    			// For the current track of the service's list the player seeks to 0 and the stored
    			// resume point is cleared. For any other track only the stored resume point is
    			// cleared.
    			if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
    				audioService.applyPlaylist();
    				audioService.setAutoplay(false);
    				audioService.seekTo(0);
    				if (audioCacheService != null) {
    					audioCacheService.setResumePosition(playlist.getUri(selection), 0);
    				}
    				changed = true;
    			}
    			else if (audioCacheService != null) {
    				audioCacheService.setResumePosition(playlist.getUri(selection), 0);
    				changed = true;
    			}
    			else {
    				changed = false;
    			}
    			// Rows are redrawn only when a position was actually reset.
    			if (changed) {
    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    		}
    		break;

    	case 19:
    		if (playlist != null) {
    			AudioItem trackItem = playlist.getItem(selection);
    			if (trackItem != null) {
    				if (audioCacheService != null) {
    					// Deleting goes straight to the cache service or, when it is not bound, by
    					// a DELETE intent.
    					audioCacheService.deleteCachedFile(trackItem.getUri());
    				}
    				else {
    					Intent intent = new Intent("com.garvalix.tajwidmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("com.garvalix.tajwidmp3.extra.FROM_URI", trackItem.getUri());
    					startService(intent);
    				}
    			}
    		}
    		break;

    	// Unknown groups go to the superclass. Every handled group returns true, even when its
    	// guard did nothing.
    	default:
    		return super.onContextItemSelected(item);
    	}
    	return true;
    }

    @Override
    public void onClick(View view) {
    	if (view != null) {
    		int id = view.getId();
    		if (id == R.id.play) {
    			if (audioService != null) {
    				// Play always hands the local list to the service first, so pressing play
    				// switches the service over to this list.
    				audioService.setPlaylist(playlist);
    				audioService.applyPlaylist();
    				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				// Playback starts at the local current index, or at 0 without a playlist.
    				intent.putExtra("com.garvalix.tajwidmp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
    				intent.putExtra("com.garvalix.tajwidmp3.extra.PLAYER_TYPE", 0);
    				startService(intent);
    				Analytics.trackEvent("Audio", "Play", "Audio60410");
    			}
    		}
    		else if (id == R.id.pause) {
    			if (audioService != null) {
    				// Pause and stop are sent whatever list the service is playing.
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
    		}
    		else if (id == R.id.stop) {
    			if (audioService != null) {
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    			}
    		}
    		else if (id == R.id.prev) {
    			// When the service plays this list, prev and next go to the service. Otherwise
    			// only the local cursor moves and the rows are redrawn.
    			if (isPlayingThisPlaylist()) {
    				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
    			}
    			else if (playlist != null) {
    				playlist.moveToPrevious();
    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    			else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    		else if (id == R.id.next) {
    			if (isPlayingThisPlaylist()) {
    				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
    			}
    			else if (playlist != null) {
    				playlist.moveToNext(AdvanceMode.MANUAL);
    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    			else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    		else if (id == R.id.indicator_shuffle_box) {
    			// Any mode other than SEQUENTIAL counts as shuffle on, so the toggle turns it off.
    			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
    				setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			}
    			else {
    				setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    		}
    		else if (id == R.id.indicator_repeat_box) {
    			RepeatMode repeatMode = getRepeatMode();
    			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
    			// each new mode.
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
    			default:
    				break;
    			}
    		}
    	}
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        
    	switch (id) {
    	// Dialog 0 comes from DialogHelper and is filled in onPrepareDialog.
    	case 0:
    		dialog = DialogHelper.createDialog(this);
    		break;
    		
    	case 2: {
    		// Track info
    		LayoutInflater factory = LayoutInflater.from(this);
    		// The inflated view is kept in a field so that onPrepareDialog can fill it and
    		// onSaveInstanceState can read its scroll offset.
    		trackInfoView = factory.inflate(R.layout.audio_track_info, null);
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.track_info_dialog_title)
    			.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
    			.setOnCancelListener(new TrackInfoCancelListener(this))
    			.create();
    		break;
    	}
    		
    	case 3: {
    		// Progress while the track info is being read
    		ProgressDialog progress = new ProgressDialog(this);
            // The dialog is indeterminate and its cancel goes to ProgressCancelListener.
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new ProgressCancelListener(this));
    		dialog = progress;
    		break;
    	}
        
        default:
        	dialog = super.onCreateDialog(id);
    	} 

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = getSupportMenuInflater();
    	menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    	// The share provider gets its intent when the menu is created, so its text stays fixed
    	// until the menu is built again.
    	if (showShareAction) {
        	MenuItem shareActionItem = menu.findItem(R.id.share);
        	if (shareActionItem != null) {
        		ShareActionProvider shareActionProvider = (ShareActionProvider)shareActionItem.getActionProvider();
        		if (shareActionProvider != null) {
        			shareActionProvider.setShareHistoryFileName("share_history.xml");
        			shareActionProvider.setShareIntent(createShareIntent());
        		}
        	}
    	}
    	else {
        	menu.removeItem(R.id.share);
        }
    	ActionBarHelper.inflateCommonMenu(menuInflater, menu);
    	// The refresh item exists only for expandable lists. A spinner requested before the menu
    	// existed is shown now that the item is present.
    	if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (progressPending) {
    			showProgress();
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
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (backgroundImageView != null) {
        	// Both drawables are cleared so the view no longer holds the background image.
        	backgroundImageView.setImageDrawable(null);
        	backgroundImageView.setBackgroundDrawable(null);
        	backgroundImageView = null;
        }
    }
    
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
    	int selection = listOffset + position;
    	// A negative index is ignored, but the superclass is still called.
    	if (selection >= 0) {
    		playTrack(selection);
    		Analytics.trackEvent("Audio", "Play", "Audio60410");
    	}
    	super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
            
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
       	break;
            
        case R.id.refresh:
        	// The scroll position is saved before expanding so that updateListAdapter can restore
        	// it when the new list arrives.
        	saveListPosition();
        	expandPlaylist();
       		Analytics.trackEvent("Audio", "Refresh", "Audio60410");
       		Analytics.logEvent("Audio", "Refresh", null);
    		handled = true;
        	break;
           
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
        	break;

        // The shuffle items leave handled false, so ActionBarHelper and the superclass also see
        // them.
        case R.id.shuffle_mode_on:
        	setPlaylistMode(PlaylistMode.SHUFFLE, null);
        	break;
        	
        case R.id.shuffle_mode_off:
        	setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        	break;
        	
        case R.id.repeat_mode_off:
           	// Repeat items count as handled only while a playlist exists. Otherwise they fall
           	// through to ActionBarHelper.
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
        	
        } 

        // Unhandled items go to ActionBarHelper first, then to the superclass.
        if (!handled) {
        	handled = ActionBarHelper.handleMenuItem(this, item);
        }
        if (!handled) {
        	handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // The list position and player state are written on every pause, and updateListAdapter
        // reads the position back later.
        saveListPosition();
        retainingConfiguration = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == 2) {
    		// The fields are filled only while showingTrackInfo is set. For each section, the
    		// heading, line and text are shown or hidden together, depending on whether its value
    		// is empty.
    		if (showingTrackInfo && (trackInfoView != null)) {
    			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (titleText != null) {
    				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
    					titleText.setText(trackInfoTitle);
    				}
    				else {
    					titleText.setText(getString(R.string.track_has_no_title));
    				}
    			}
    			
    			// Artist
    			View            heading  = trackInfoView.findViewById(R.id.artist_heading);
    			View            line     = trackInfoView.findViewById(R.id.artist_line);
    			TextView        text     = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				if (text != null) {
    					text.setText(trackInfoArtist);
    					text.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}
    				if (text != null) {
    					text.setVisibility(View.GONE);
    				}
    			}
    			
    			// Album
    			heading  = trackInfoView.findViewById(R.id.album_heading);
    			line     = trackInfoView.findViewById(R.id.album_line);
    			text     = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				if (text != null) {
    					text.setText(trackInfoAlbum);
    					text.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}
    				if (text != null) {
    					text.setVisibility(View.GONE);
    				}
    			}
    			
    			// Year
    			heading  = trackInfoView.findViewById(R.id.year_heading);
    			line     = trackInfoView.findViewById(R.id.year_line);
    			text     = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				if (text != null) {
    					text.setText(trackInfoYear);
    					text.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}
    				if (text != null) {
    					text.setVisibility(View.GONE);
    				}
    			}
    			
    			// Shoutcast
    			heading  = trackInfoView.findViewById(R.id.shoutcast_heading);
    			line     = trackInfoView.findViewById(R.id.shoutcast_line);
    			text     = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				if (text != null) {
    					text.setText(trackInfoShoutcast);
    					text.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}
    				if (text != null) {
    					text.setVisibility(View.GONE);
    				}
    			}
    			
    			// Description
    			heading  = trackInfoView.findViewById(R.id.description_heading);
    			line     = trackInfoView.findViewById(R.id.description_line);
    			text     = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				if (text != null) {
    					text.setText(trackInfoDescription);
    					text.setVisibility(View.VISIBLE);
    					ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
    						// The scroll is posted so that ScrollToTopRunnable runs after the new
    						// description has been laid out.
    						scrollView.post(new ScrollToTopRunnable(this, scrollView));
    					}
    				}
    			}
    			else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}
    				if (text != null) {
    					text.setVisibility(View.GONE);
    				}
    			}
    		}
    	}
    	else if (id == 3) {
    		AudioItem item = pendingTrackInfoItem;
    		if (item != null) {
       			// Live streams read remote info from the URI. Other items read from an asset
       			// descriptor when they are assets, and from the URI otherwise.
       			if (item.getSourceType().isLiveStream()) {
    				pendingTrackInfoItem = item;
    				RemoteInfoCallback callback = new RemoteInfoCallback(this, item);
    				RemoteInfoTask task = new RemoteInfoTask(callback);
    				trackInfoTask = task;
        			task.execute(item.getUri());
    			}
    			else {
    				pendingTrackInfoItem = item;
    				InfoCallback callback = new InfoCallback(this, item);
        			if (item.isAsset()) {
        				AssetInfoTask task = new AssetInfoTask(callback);
        				trackInfoTask = task;
        				try {
        					String uri = item.getUri();
        					// A restored screen may still wait for its playlist; the manager
        					// holds the one the item came from.
        					Playlist source = (playlist != null) ? playlist : Audio60410_PlaylistManager.getPlaylist();
        					String folder = (source != null) ? source.getFolder() : null;
        					// A non-empty playlist folder prefixes the asset path: folder "a" and
        					// uri "b.mp3" open "a/b.mp3".
        					if ((folder != null) && (!("".equals(folder)))) {
        						uri = folder + "/" + uri;
        					}
        	    			AssetFileDescriptor assetFd = getAssets().openFd(uri);
        	    			task.execute(assetFd);
        				}
        				catch (IOException e) {
        					// If the asset cannot be opened, both the task and the item are
        					// cleared and the error is posted, so it appears after this
        					// preparation has finished.
        					e.printStackTrace();
        					trackInfoTask = null;
        					pendingTrackInfoItem = null;
        					if (handler != null) {
        						handler.post(new ShowInfoErrorRunnable(this, item));
        					}
        				}
        			}
        			else {
        				AudioInfoTask task = new AudioInfoTask(callback);
        				trackInfoTask = task;
            			task.execute(item.getUri());
        			}
    			}
    		}
    		else {
				// A null item posts an error instead of starting a read, and the failure is
				// logged.
				if (handler != null) {
					handler.post(new ShowInfoNullRunnable(this));
				}
		   		Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
    		}
    	}
    	else if (id == 0) {
    		// Dialog 0 is filled by DialogHelper each time it is shown.
    		DialogHelper.prepareDialog(dialog);
    	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    	if (menuItem != null) {
    		SubMenu subMenu = menuItem.getSubMenu();
    		if (subMenu != null) {
    			// Each time the menu opens, the submenu item for the persisted shuffle mode is
    			// checked.
    			boolean isSequential = getPlaylistMode() == PlaylistMode.SEQUENTIAL;
    			int itemId = isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
    			MenuItem modeItem = subMenu.findItem(itemId);
    			if (modeItem != null) {
    				modeItem.setChecked(true);
       			}
    		}
    	}
    	
    	menuItem = menu.findItem(R.id.repeat_mode);
    	if (menuItem != null) {
    		SubMenu subMenu = menuItem.getSubMenu();
    		if (subMenu != null) {
    			// OFF is the default. ALL_TRACKS and ONE_TRACK pick their own items.
    			int itemId = R.id.repeat_mode_off;
    			RepeatMode repeatMode = getRepeatMode();
    			switch (repeatMode) {
    			case ALL_TRACKS:
    				itemId = R.id.repeat_mode_all;
    				break;
    			case ONE_TRACK:
    				itemId = R.id.repeat_mode_single;
    				break;
    			default:
    				break;
    			}
    			MenuItem modeItem = subMenu.findItem(itemId);
    			if (modeItem != null) {
    				modeItem.setChecked(true);
    			}
    		}
    	}

    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expanded list is expanded again and a saved one is reloaded with a one-day
        // max age. Any other status does nothing.
        if (playlistExpandable) {
   			ActivityTracker.onRestart();
        	PlaylistStatus playlistStatus = Audio60410_PlaylistManager.getStatus(this);
        	if (playlistStatus == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	}
        	else if (playlistStatus == PlaylistStatus.SAVED) {
        		loadPlaylist(DateUtils.DAY_IN_MILLIS);
       	 	}
        }
   }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    	// Held until onResume, which applies it to the list view and clears it.
    	savedListState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
    	if (savedListState != null) {
    		// Applied only once, so a later resume keeps the user's own scrolling.
    		getListView().onRestoreInstanceState(savedListState);
    		savedListState = null;
    	}
        ActivityTracker.onResume(this); 
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Marks that this instance is being carried through a configuration change. onPause clears
    	// the flag.
    	retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    	// The list state is also kept in the field, and onResume applies and clears it.
    	savedListState = getListView().onSaveInstanceState();
    	bundle.putParcelable("listState", savedListState);
    	// Left out when no read is pending, so the key reads back as null on restore.
    	if (pendingTrackInfoItem != null) {
    		bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    	}
    	bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
   		// The scroll offset is read from the live dialog view. When it is not showing, no offset
   		// is written and it restores as 0.
   		if (showingTrackInfo && (trackInfoView != null)) {
       		View scrollView = trackInfoView.findViewById(R.id.scrollview);
       		if (scrollView != null) {
       			trackInfoScrollY = scrollView.getScrollY();
       	    	bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
       		}
   		}
    	bundle.putString("TrackInfoTitle", trackInfoTitle);
    	bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    	bundle.putString("TrackInfoArtist", trackInfoArtist);
    	bundle.putString("TrackInfoYear", trackInfoYear);
    	bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	bundle.putString("TrackInfoDescription", trackInfoDescription);
    	bundle.putBoolean("StartProgressWhenActionReady", progressPending);
    	bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    	bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this); 
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeStyle);
        // The player type is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is already requested or done.
        if (!serviceBound) {
        	if (!bindRequested) {
        		bindRequested = true;
        		Intent intent = new Intent("com.garvalix.tajwidmp3.audio.action.START", null, this, AudioService.class);
        		intent.putExtra("com.garvalix.tajwidmp3.extra.PLAYER_TYPE", 0);
        		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        	}
        }
        
        // Receivers are registered only when null, and onStop nulls them, so each start registers
        // each receiver at most once.
        if (audioServiceReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.garvalix.tajwidmp3.broadcast.STATE_CHANGED");
        	intentFilter.addAction("com.garvalix.tajwidmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("com.garvalix.tajwidmp3.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("com.garvalix.tajwidmp3.broadcast.TRACK_CHANGED");
        	intentFilter.addAction("com.garvalix.tajwidmp3.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new Audio60410$AudioServiceReceiver(this);
        	if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, intentFilter);
        	}
        }
        
        if (setRingtoneReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.garvalix.tajwidmp3.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction("com.garvalix.tajwidmp3.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio60410$SetRingtoneReceiver(this);
        	if (setRingtoneReceiver != null) {
        		registerReceiver(setRingtoneReceiver, intentFilter);
        	}
        }
        
        if (playlistManagerReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.garvalix.tajwidmp3.Audio60410.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	intentFilter.addAction("com.garvalix.tajwidmp3.Audio60410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	intentFilter.addAction("com.garvalix.tajwidmp3.Audio60410.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("com.garvalix.tajwidmp3.Audio60410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	intentFilter.addAction("com.garvalix.tajwidmp3.Audio60410.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio60410$PlaylistManagerReceiver(this);
        	if (playlistManagerReceiver != null) {
            	registerReceiver(playlistManagerReceiver, intentFilter);
        	}
        }
       
        // If no service is bound yet, this leaves the seek bar disabled until the connection is
        // made.
        updateSeekBar();
       	Analytics.startSession(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Audio60410_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
		if (playlistLoadTask != null) {
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}
        // Unbinds even when the bind was only requested, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
        	unbindService(playerConnection);
        	serviceBound  = false;
        	bindRequested = false;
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
        // Cached views are dropped so that later calls look them up again. Until updateSeekBar
        // runs, a POSITION_CHANGED broadcast finds no seek bar.
        trackTitleView = null;
        seekBar    = null;
        // Also clears progressPending, so a spinner request does not outlive this start.
        hideProgress();
        ActivityTracker.onStop(this); 
     	Analytics.endSession(this);
    }

    @Override
	protected void onUserLeaveHint() {
		// Nothing to do when the user leaves the activity.
    }

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Formats "Title (Artist, Album, Year)" and skips absent parts: title "T", album "Al" and year
     * "Y" give "T (Al, Y)". The URI follows after a space when hasPublicUri is true. Without a
     * title the URI alone is used. The result is wrapped in R.string.listening_to, or "" when there
     * is nothing to show, so that the callers fall back to the app name.
     */
    private String buildTrackTitle(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
        	trackTitle = item.getTitle();
        	boolean showingTitle = (trackTitle != null) && (trackTitle.length() > 0);
        	if (showingTitle) {
        		String artist = item.getArtist();
        		String album  = item.getAlbum();
        		String year   = item.getYear();
        		boolean showArtist = (artist != null) && (artist.length() > 0);
        		boolean showAlbum  = (album  != null) && (album.length()  > 0);
        		boolean showYear   = (year   != null) && (year.length()   > 0);
        		if (showArtist || showAlbum || showYear) {
        			String artistString = trackTitle + " (";
        			if (showArtist) {
        				artistString += artist;
        				if (showAlbum) {
        					artistString += ", " + album;
        				}
        				if (showYear) {
        					artistString += ", " + year;
        				}
        			}
        			else if (showAlbum) {
        				artistString += album;
        				if (showYear) {
        					artistString += ", " + year;
        				}
        			}
        			else if (showYear) {
       					artistString += year;
        			}
        			artistString += ")";
        			trackTitle = artistString;
        		}
        		if (item.hasPublicUri()) {
        			if (trackTitle.length() > 0) {
        				// The URI is appended only when a title exists. The other branch uses the
        				// URI alone.
        				trackTitle += " ";
        			}
        			trackTitle += item.getUri();
        		}
        	}
        	else {
        		String trackUri = item.getUri();
        		if ((trackUri != null) && (trackUri.length() > 0)) {
        			trackTitle = item.getUri();
        	   	}
        		else {
        			trackTitle = "";
        		}
        	}
        }
		return (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
    }

	/**
	 * Looks the seek bar up on every call and enables it only while the service plays this list.
	 * It then sets the maximum, the progress and both time texts, and schedules progressRunnable
	 * while the service is playing.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
	    if (seekBar != null) {  
	        if ((audioService != null) && isPlayingThisPlaylist()) {
	        	seekBar.setEnabled(true);
	        	if (audioService.hasCurrentTrack()) {
	        		// Determine the length of the current track.
		        	int duration = audioService.getDuration();
		        	seekBar.setMax(duration);
		        	
		        	// Determine the track name.
	        		if (trackTitleView == null) {
	        			String trackName = audioService.getNowPlayingText();
	        			setTrackTitle(trackName);
	        		}
	        		
	        		int position = audioService.getPosition();
	        		// A position of -1 means unknown and shows 0:00 at progress 0.
	        		if (position != -1) {
	        			seekBar.setProgress(position);
			        	setCurrentTime(TimeFormatter.format(position));
	        		}
	        		else {
			        	seekBar.setProgress(0);
		        		setCurrentTime("0:00");
		        	}
	        		position = audioService.getDuration();
	        		// The total time falls back to 0:00 when the duration is -1.
	        		if (position != -1) {
	        			setTotalTime(TimeFormatter.format(position));
	        		}
	        		else {
	        			setTotalTime("0:00");
	        		}
	            	if (audioService.isPlaying()) {
	            		// Posted one second later, and only while the service is playing.
	            		seekBar.postDelayed(progressRunnable, 1000);
	            	}
	            }
	        	else {
	        		// Without a current track the bar stays enabled at progress 0.
	        		seekBar.setProgress(0);
	        	}
	            // A new listener is set on every call, replacing the earlier one.
	            seekBar.setOnSeekBarChangeListener(new SeekListener(this));
	            updatePlayPauseButtons(audioService.isPlaying());
	        }
	        else {
	        	// The bar is disabled when no service is bound or the service owns another list.
	        	seekBar.setEnabled(false);
	        }
		}
	}
	
	void updateListAdapter(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
            	// The adapter is created on first use. Later calls swap its playlist, so the cast
            	// below expects the adapter to be a PlaylistAdapter.
            	setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio60410));
            }
            else {
            	PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            	if (adapter != null) {
            		adapter.setPlaylist(playlist);
            	}
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
            	int listIndex = preferences.getInt("listIndex", 0);
            	int listTop   = preferences.getInt("listTop", 0);
            	// Restores the scroll saved by saveListPosition. Both values default to 0, the top
            	// of row 0.
            	getListView().setSelectionFromTop(listIndex, listTop);
            }
            if (needsListRefresh && (playlist != null) && (audioService != null)) {
          		boolean sameList = playlist.matches(audioService.getPlaylist());
   				// Starts track 0 when the service is stopped, or when it is paused on a different
   				// list. The flag is cleared only when a service is bound.
   				if (audioService.isIdle() || (audioService.isPaused() && !sameList)) {
   					playTrack(0);
   				}
       			needsListRefresh = false;
            }
        }
	}
	
	private void updateShuffleIndicator(PlaylistMode mode) {
       	ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
            case SEQUENTIAL:
       			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            	break;
            	
            case SHUFFLE:
       			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
            	break;
            	
            default:
            	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            	break;
            }
        }
	}
	
	private void setPlaylistMode(PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				// Turning shuffle on reshuffles the local list each time.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no local list or its order
				// differs from the local one.
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(playlistMode);
		
		SharedPreferences preferences = getSharedPreferences("com.garvalix.tajwidmp3.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so getPlaylistMode called right after sees the new
				// value.
				editor.commit();
			}
		}
		
		// Display message if present.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
       	ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
       			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            	break;
            	
            case ONE_TRACK:
       			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
            	break;
            	
            case ALL_TRACKS:
       			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
            	break;
            	
            default:
            	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            	break;
            }
        }
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// The service gets the mode directly, and the local list and the preferences are
			// updated too.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences = getSharedPreferences("com.garvalix.tajwidmp3.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Display message if present.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is reused, so quick toggles replace the text instead of queuing new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the service is playing this list. Example: isPlaying true while
		// another list plays still shows the play button.
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null) {
        	if (playing) {
            	playButton.setVisibility(View.GONE);
        	}
        	else {
            	playButton.setVisibility(View.VISIBLE);
       		}
        }
		if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if (pauseButton != null) {
        	if (playing) {
            	pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
            	pauseButton.setVisibility(View.GONE);
       		}
        }
	}

	private void playTrack(int selection) {
		if (playlist != null) {
			// The selection indexes the playlist and the adapter alike. The cast expects the
			// adapter's items to be AudioItems.
			playlist.setCurrentIndex(selection);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(selection);
		
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.applyPlaylist();
			// Autoplay is turned off before the explicit play intent carrying the track index is
			// sent.
			audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
           	intent.putExtra("com.garvalix.tajwidmp3.extra.TRACK_INDEX", selection);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch the now playing text.
            trackTitleView  = null;
            // Without a bound service, the same play intent is used to bind.
            if (!serviceBound) {
            	bindRequested = true;
            	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        	else {
    			updateSeekBar();
        	}
    	}
	}

	/**
	 * Asks the manager to load the saved JSON file, passing expiryPeriod as the maximum age in
	 * milliseconds. The manager answers by broadcast, which the playlist manager receiver handles.
	 */
	private void loadPlaylist(long expiryPeriod) {
		Intent intent = new Intent("com.garvalix.tajwidmp3.Audio60410.PlaylistManager.action.LOAD", null, this, Audio60410_PlaylistManager.class);
		intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME", "Audio60410_playlist.json");
		intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryPeriod);
		startService(intent);
	}
	
	/**
	 * Gives newPlaylist to the service while keeping its current track. If the service already
	 * holds a list other than this.playlist, the new list must match it or nothing is pushed. The
	 * index is then copied from the old list, or found by item and then by URI. Example: the old
	 * index is 4 but the service's current item X sits at 6 in the new list, so 6 is set.
	 */
	void applyPlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.resetTracker();
				if (!currentPlaylist.isSameObject(playlist)) {
					int trackIndex;
					if (currentPlaylist.matches(newPlaylist)) {
						trackIndex = currentPlaylist.getCurrentIndex();
						if ((trackIndex == -1) || !AudioItem.isSameTrack(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
							AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null) {
								trackIndex = newPlaylist.indexOfItem(audioItem);
								if (trackIndex == -1) {
									String trackUri  = audioItem.getUri();
									trackIndex       = newPlaylist.indexOfUri(trackUri);
								}
							}
							else {
								trackIndex = -1;
							}
						}
					}
					else {
						// A list that does not match is not pushed, so the service keeps playing
						// its own list.
						return;
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Whenever the service had a list, the new list takes the service's player state.
				newPlaylist.setPlayerState(audioService.getState());
			}
		    audioService.setPlaylist(newPlaylist);
		    audioService.applyPlaylist();
		}
	}

	/**
	 * The receivers and controls rely on this check. It needs a bound service whose playlist
	 * matches the local one.
	 */
	final boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
	}
	
	private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
        	return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
		// A missing TelephonyManager counts as having telephony.
		return true;
	}

	// True when the cache service holds a downloaded file for the given track.
	boolean isTrackCached(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Prefers the service's current track name, skipping the no_track placeholder, plus its URI
	 * when hasPublicUri is true. Otherwise the local current item is used, and the app name is
	 * the last fallback.
	 */
	private Intent createShareIntent() {
		String shareMessage = "";
		if ((audioService != null) && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
				shareMessage = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.hasPublicUri()) {
				if (shareMessage.length() > 0) {
					shareMessage += " ";
				}
				shareMessage += item.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
	    	shareMessage = buildTrackTitle(playlist.getCurrentItem());
	    }
		// A service track with no usable title and no public URI also ends up with the app name.
		if (shareMessage.length() == 0) {
			shareMessage = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeStyle));
		}

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        
		return intent;
   	}	

	/**
	 * Seeds the manager with a playlist that carries the path and modes but no added tracks. The
	 * manager fills it from the four resource arrays named in the intent and is asked to save it
	 * afterwards. The spinner shows until PLAYLIST_EXPANDED or ERROR arrives.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.garvalix.tajwidmp3.Audio60410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio60410_PlaylistManager.class);
    	Playlist seedPlaylist = new PlaylistBuilder(this).setPath("Audio60410/playlist_459540_503402_60410").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (seedPlaylist != null) {
			Audio60410_PlaylistManager.setPlaylist(seedPlaylist);
			intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60410_track_files);
			intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60410_track_titles);
			intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60410_track_descriptions);
			intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60410_track_types);
	        intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME", "Audio60410_playlist.json");
			intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    	startService(intent);
	    	showProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// If building the seed fails, the current list is still bound to the view.
			updateListAdapter(getListView());
		}
	}

	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.garvalix.tajwidmp3.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			// REPEAT_MODE defaults to OFF. The stored name must be a RepeatMode constant, or
			// valueOf throws.
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences preferences = getSharedPreferences("com.garvalix.tajwidmp3.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			// PLAYLIST_MODE defaults to SEQUENTIAL. The stored name must be a PlaylistMode
			// constant, or valueOf throws.
			playlistMode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			}
			else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * selection is a playlist index. This needs mounted external storage and refuses live streams.
	 * TYPE_RINGTONE also needs a phone radio, while notification and alarm sounds do not.
	 * SetRingtoneService does the actual work.
	 */
	private void setAsRingtone(int selection, int ringtoneType) {
		boolean externalPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalPresent) {
			AudioItem item = null;
			String message = null;
			if (playlist != null) {
				item = playlist.isValidIndex(selection) ? playlist.getItem(selection) : null;
				if (item != null) {
					if (item.getSourceType().isLiveStream()) {
						message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
		    			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
	    				Intent intent = new Intent(this, SetRingtoneService.class);
	    				intent.putExtra("com.garvalix.tajwidmp3.SetRingtoneService.AUDIO_ITEM", item);
	    				intent.putExtra("com.garvalix.tajwidmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	    				intent.putExtra("com.garvalix.tajwidmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    				startService(intent);
	    			}
	    			else {
	    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    			}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}	
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}	
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
    }

	private String getRingtoneTypeName(int ringtoneType) {
		String type;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			type = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			type = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			type = getString(R.string.ringtone);
			break;
		default:
			// Only the three RingtoneManager types are accepted, and setAsRingtone passes only
			// these.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return type;
	}
	
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Also clears a pending request, so a later onCreateOptionsMenu does not show the spinner.
		progressPending = false;
			
	}
	
	/**
	 * Without the refresh item, the request waits in progressPending until onCreateOptionsMenu
	 * runs.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	
	final void setTrackTitle(String trackTitle) {
		// statusText is kept even when no view exists, so it can still be saved and restored.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
    	setCurrentTime("0:00");
	}
	
	void resetPositionView() {
		// The updater is stopped only when the time view has already been found, and the view is
		// then made visible.
		if ((positionUpdater != null) && (currentTimeView != null)) {
			positionUpdater.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	void startPositionUpdater() {
		if (positionUpdater != null) {
			positionUpdater.start();
		}
	}
	
	final void savePlaylist() {
		Intent intent = new Intent("com.garvalix.tajwidmp3.Audio60410.PlaylistManager.action.SAVE", null, this, Audio60410_PlaylistManager.class);
		intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME", "Audio60410_playlist.json");
		// The playlist reaches the manager through a static setter, so it must be set before the
		// SAVE intent is sent.
		Audio60410_PlaylistManager.setPlaylist(playlist);
    	startService(intent);
	}

	private void saveListPosition() {
		int firstPosition = getListView().getFirstVisiblePosition();
	    View view         = getListView().getChildAt(0);
	    // listTop is the pixel offset of the first visible row, or 0 for an empty list. With row 5
	    // scrolled up by 20 px, it stores 5 and -20.
	    int  listTop      = (view == null) ? 0 : view.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstPosition);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					// The player state name and current index are stored only when a playlist
					// exists.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Both indicators are set from the persisted modes, not from the playlist.
	 */
	void updateIndicators() {
		PlaylistMode playlistMode = getPlaylistMode();
		updateShuffleIndicator(playlistMode);
		
		RepeatMode repeatMode = getRepeatMode();
		updateRepeatIndicator(repeatMode);
	}
}
