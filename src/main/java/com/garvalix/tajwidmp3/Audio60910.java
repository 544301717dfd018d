/*
 * Audio list screen for one set of tracks named by resource arrays. It builds or loads a Playlist,
 * shows it in a ListView through PlaylistAdapter, and drives an AudioService that it binds in
 * onStart and unbinds in onStop. Play, pause, stop, previous and next go to the service as
 * startService intents, and three receivers registered in onStart feed service and
 * playlist-manager events back through package-level fields and static helpers. Loading, expanding
 * and saving run in Audio60910_PlaylistManager: the activity publishes a list with
 * setCurrentPlaylist and picks up the result with getCurrentPlaylist when LOADED or EXPANDED
 * arrives. Shuffle and repeat modes persist in the com.garvalix.tajwidmp3.AudioActivity
 * preferences, scroll position and player state persist in the activity's own preferences, and
 * track-info state persists in the instance Bundle.
 */
package com.garvalix.tajwidmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio60910 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Texts shown by track-info dialog 2; they are saved and restored under the TrackInfo keys of
     * the instance Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info dialog 3 is fetching. It is saved as GettingTrackInfo so a recreated screen
     * knows a lookup was in progress, and it is cleared on lookup failure and in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * Lookup task started in onPrepareDialog for dialog 3; onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState only while
     * showingTrackInfo is set.
     */
    int trackInfoScrollY;
    /**
     * Not assigned in this class apart from being cleared in onDestroy; code here checks it for
     * null, directly or through isPlaylistActive, before calling it.
     */
    AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so it is registered at most once per start.
     */
    private Audio60910$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio60910$AudioServiceReceiver audioServiceReceiver;
    private Audio60910$SetRingtoneReceiver setRingtoneReceiver;
    private LoadTask loadTask;
    BackgroundTask backgroundTask;
    private PlayerType streamType;
    private Toast statusToast;
    /**
     * bindPending marks a bindService call made by this class. onStart skips binding while either
     * flag is set, and onStop unbinds when either is set.
     */
    boolean bound = false;
    private boolean bindPending = false;
    boolean playlistWasPlaying;
    /**
     * When set, the next updateListAdapter starts track 0 if the service is idle or busy with
     * another playlist, then clears the flag; onCreate starts it false.
     */
    boolean pendingPlaylistSync;
    /**
     * The activity's working playlist. It can be null until the manager's LOADED or EXPANDED
     * broadcast installs one, and most actions show error_no_playlist or do nothing while it is
     * null.
     */
    Playlist playlist;
    /**
     * These flags start true and are not changed in this class; they gate the context menu entries
     * and the matching branches of onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Decides whether onCreateOptionsMenu wires a ShareActionProvider or removes the share item.
     */
    private boolean showShareAction = true;
    boolean showingTrackInfo;
    boolean dialogShown;
    /**
     * Remembers a progress request made before refreshMenuItem existed; onCreateOptionsMenu
     * replays it, and it survives recreation as StartProgressWhenActionReady.
     */
    private boolean progressStartPending;
    private MenuItem refreshMenuItem;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView totalTimeView;
    TextView currentTimeView;
    SeekBar seekBar;
    /**
     * Created with the thread that constructs the activity; it posts the info-dialog error
     * runnables.
     */
    private final Handler handler = new Handler();
    /**
     * Started by the receivers on Paused or by a paused LOADED playlist, and stopped on Preparing,
     * Stopped and Playing.
     */
    PeriodicUpdater progressPoller;
    private ServiceConnection playerConnection;
    private ServiceConnection fallbackConnection;
    String statusText;
    private static boolean sInitialized = true;
    Runnable progressRunnable;
    private int displayRotation;
    /**
     * -1 means not resolved yet; onCreate then asks ActionBarHelper.getThemeStyle.
     */
    int themeId;
    AudioCacheService audioCacheService;
    /**
     * Carries the ListView state from onRestoreInstanceState to onResume, which applies it once
     * and clears it.
     */
    private Parcelable listState;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists,
     * and it is saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable accepts the track arrays. Only expandable lists go through
     * the manager's load, expand and save steps in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    private static ActionBarThemer sActionBarThemer = new ActionBarThemer();
    /**
     * Added to every list position before indexing the playlist. Nothing in this class assigns it,
     * so it stays 0 and list positions equal playlist indices.
     */
    private int listOffset;
    
    /**
     * Helpers that need this activity are built here rather than at the field declarations;
     * themeId and displayRotation start at -1, meaning not resolved.
     */
    public Audio60910() {
        progressPoller = new PeriodicUpdater(new ProgressTicker(this));
        dialogShown = false;
        themeId = -1;
        streamType = PlayerType.STREAM;
        statusToast = null;
        playerConnection = new PlayerServiceConnection(this);
        fallbackConnection = new FallbackServiceConnection(this);
        progressRunnable = new ProgressRunnable(this);
        displayRotation = -1;
    }
    
    /**
     * Delegates to TimeFormatter.format; the receivers use it for POSITION_CHANGED updates.
     */
    static String formatTime(final int time) {
        return TimeFormatter.format(time);
    }
    
    /**
     * This and the other static bridges below let the receiver classes reach private instance
     * methods and fields of the activity.
     */
    static void refreshListAdapter(final Audio60910 activity, final ListView listView) {
        activity.updateListAdapter(listView);
    }
    
    /**
     * Returns the constant true and touches no state.
     */
    static boolean playbackFlag() {
        return true;
    }
    
    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the cache's
     * path for that uri exists; a null service or an empty uri gives false without touching the
     * file system.
     */
    static boolean isCached(final Audio60910 activity, final String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }
    
    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    static void syncServicePlaylist(final Audio60910 activity, final Playlist loadedPlaylist) {
        // Nothing happens while the service is unbound; a null loadedPlaylist also leaves the
        // service untouched.
        if (activity.audioService != null && loadedPlaylist != null) {
            final Playlist current = activity.audioService.getPlaylist();
            // When the service has no playlist yet, the loaded list goes straight to it with its
            // own index and a fresh state.
            if (current != null) {
                Playlist.resetTracker();
                // When the service already holds the activity's playlist object (the loaded one,
                // when the receiver calls this), the matching and index steps are skipped and only
                // the state is copied.
                if (!current.isSameObject(activity.playlist)) {
                    // A service playlist with different content is left alone: the method returns
                    // without handing over the loaded list.
                    if (!current.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the current item is looked up in the loaded list, first as
                    // an item and then by uri. Example: service index 4, but its current item sits
                    // at 2 in the loaded list, gives newTrack 2.
                    int newTrack = current.getCurrentIndex();
                    if (newTrack == -1 || !AudioItem.isSameTrack(current.getItem(newTrack), activity.audioService.getCurrentItem())) {
                        final AudioItem ai = activity.audioService.getCurrentItem();
                        if (ai != null) {
                            newTrack = loadedPlaylist.indexOfItem(ai);
                            if (newTrack == -1) {
                                newTrack = loadedPlaylist.indexOfUri(ai.getUri());
                            }
                        }
                        else {
                            newTrack = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1, leaves the loaded list's own
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(newTrack)) {
                        loadedPlaylist.setCurrentIndex(newTrack);
                    }
                }
                loadedPlaylist.setPlayerState(activity.audioService.getState());
            }
            // Reached when the service has no playlist, holds the same object, or holds matching
            // content; in every case the loaded list becomes the service's playlist and is
            // applied.
            activity.audioService.setPlaylist(loadedPlaylist);
            activity.audioService.applyPlaylist();
        }
    }
    
    static void setPlayPauseState(final Audio60910 activity, final boolean playing) {
        activity.updatePlayPauseButtons(playing);
    }
    
    static boolean positionFlag() {
        return false;
    }
    
    static boolean nowPlayingFlag() {
        return true;
    }
    
    /**
     * This and the similar clear helpers below reset the field and return the new value, so
     * callers can use the call as an expression.
     */
    static AudioItem clearTrackInfoItem(final Audio60910 activity) {
        activity.trackInfoItem = null;
        return null;
    }
    
    static boolean cacheFlag() {
        return false;
    }
    
    static int resetTrackInfoScrollY(final Audio60910 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }
    
    static TrackInfoTask clearTrackInfoTask(final Audio60910 activity) {
        activity.trackInfoTask = null;
        return null;
    }
    
    static void showCurrentTime(final Audio60910 activity, final String time) {
        activity.setCurrentTime(time);
    }
    
    /**
     * Does nothing until both the poller and the current-time view exist. Stopping never leaves
     * the time hidden.
     */
    static void stopProgressPoller(final Audio60910 activity) {
        if (activity.progressPoller != null && activity.currentTimeView != null) {
            activity.progressPoller.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The seek bar is looked up again if onStop dropped it. The time text is set to 0:00 even when
     * no seek bar exists.
     */
    static void resetProgress(final Audio60910 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }
    
    /**
     * Unlike stopProgressPoller, starting needs only the poller and leaves the time view's
     * visibility alone.
     */
    static void startProgressPoller(final Audio60910 activity) {
        if (activity.progressPoller != null) {
            activity.progressPoller.start();
        }
    }
    
    /**
     * Both indicators take getPlaylistMode and getRepeatMode, which read the stored preferences
     * before the playlist's own modes.
     */
    static void refreshIndicators(final Audio60910 activity) {
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }
    
    static void playFirstTrack(final Audio60910 activity) {
        activity.playTrack(0);
    }
    
    static boolean clearPendingPlaylistSync(final Audio60910 activity) {
        activity.pendingPlaylistSync = false;
        return false;
    }
    
    static BackgroundTask clearBackgroundTask(final Audio60910 activity) {
        activity.backgroundTask = null;
        return null;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        // ActivityTracker sees the back press before the superclass handles it, which normally
        // finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        // The layout must be set before any findViewById below.
        this.setContentView(R.layout.audio_list);
        // The controls live in a ViewStub that is inflated once here; the inflated view replaces
        // the stub in its parent, so later lookups find the controls by their own ids.
        final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id declared in their own layout.
            musicControls.setInflatedId(View.NO_ID);
            final View inflatedControls = musicControls.inflate();
            if (inflatedControls == null) {
                // Hides the stub when nothing was inflated.
                musicControls.setVisibility(View.GONE);
            }
            else {
                final TextView titleView = (TextView)inflatedControls.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // When ColorParser rejects the value, the title keeps its layout color.
                        titleView.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException ex) {}
                }
            }
        }
        // Each control gets this activity as its click listener, and onClick dispatches on the
        // view id; controls missing from the layout are skipped.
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
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final View shuffle = this.findViewById(R.id.indicator_shuffle_box);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final View repeat = this.findViewById(R.id.indicator_repeat_box);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        Analytics.init(this);
        // A theme already resolved, such as one set before onCreate, is kept.
        if (this.themeId == -1) {
            this.themeId = ActionBarHelper.getThemeStyle(this);
        }
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, Audio60910.sActionBarThemer.resolveTheme(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }
        final ListView listView = this.getListView();
        // Long-presses on rows open the menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.audio60910_background_image);
        }
        boolean trackInfoPending;
        // On recreation, the track-info texts, status text and menu flags come back from the
        // Bundle written by onSaveInstanceState.
        if (state != null) {
            final boolean showing = this.showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            // trackInfoPending is true when a lookup item was saved or the info dialog was
            // showing. Example: no saved item with ShowingTrackInfo true gives true; neither gives
            // false.
            trackInfoPending = this.trackInfoItem != null ? true : showing;
            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            this.statusText = state.getString("StatusText");
            // setTrackTitle also writes statusText back with the same value.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressStartPending = state.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = state.getBoolean("NeedRefreshAction");
            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        this.pendingPlaylistSync = false;
        // When the manager is not already loading or expanding, the playlist is either requested
        // from it or built here from the resource arrays.
        if (!Audio60910_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio60910_track_types, R.array.Audio60910_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is DateUtils.DAY_IN_MILLIS (86,400,000 ms) unless the info dialog is
                // showing or a lookup is pending, in which case 0 is passed.
                this.loadPlaylist((!this.showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable list is built synchronously with the stored shuffle and repeat
                // modes, so no manager broadcast is needed and the list shows at once.
                this.playlist = new PlaylistBuilder(this).setPath("Audio60910/playlist_459540_503402_60910").addTracks(this, R.array.Audio60910_track_files, R.array.Audio60910_track_titles, R.array.Audio60910_track_descriptions, R.array.Audio60910_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
                this.updateListAdapter(listView);
                Audio60910.refreshIndicators(this);
            }
        }
        else {
            // While the manager is busy, the result arrives later through PlaylistManagerReceiver;
            // on a fresh start the flags are recomputed because no Bundle carries them.
            if (state == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio60910_track_types, R.array.Audio60910_track_files);
            }
            // Only an expansion in progress shows the refresh progress; a load in progress does
            // not.
            if (Audio60910_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        AppInitializer.initialize(this);
        // The rotation is recorded once per creation; it stays -1 if no display is returned.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }
    
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled;
        // -1 means the item has no id, so it goes straight to the superclass.
        if (itemId != -1) {
            // The item id holds the row position given in onCreateContextMenu, and listOffset
            // turns it into a playlist index.
            final int index = this.listOffset + itemId;
            switch (item.getGroupId()) {
                // Groups 1, 2 and 3 map to the ringtone, notification and alarm types, the only
                // values getTypeLabel accepts. Each is still gated by its allow flag.
                case 1: {
                    if (this.allowRingtone) {
                        this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    if (this.allowNotificationSound) {
                        this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    if (this.allowAlarmSound) {
                        this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                // Share sends the row's label, or the listening_to text with the app name when
                // getTrackLabel returns "", and toasts instead when there is no playlist or item.
                case 4: {
                    if (this.allowShare) {
                        Intent intent;
                        if (this.playlist != null) {
                            final AudioItem selected = this.playlist.getItem(index);
                            if (selected != null) {
                                final String label = this.getTrackLabel(selected);
                                final String text = label.length() == 0 ? this.getString(R.string.listening_to, new Object[] { ActionBarHelper.getAppName(this, this.themeId) }) : label;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the row's item and opens progress dialog 3; onPrepareDialog for id 3 then
                // starts the lookup.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(index);
                        if (selected != null) {
                            selected.getSourceType().isLiveStream();
                            this.trackInfoItem = selected;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Cacheable, non-live items are downloaded through the bound cache service, or
                // through a DOWNLOAD intent to AudioCacheService when it is not bound; here the
                // intent carries AUTOPLAY true.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(index);
                        if (selected != null && selected.isCacheable() && !selected.getSourceType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selected.getUri(), false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.garvalix.tajwidmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.tajwidmp3.extra.FROM_URI", selected.getUri());
                                intent.putExtra("com.garvalix.tajwidmp3.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio60910");
                        }
                    }
                    break;
                }
                // Same as group 11 with AUTOPLAY false; live streams and non-cacheable items are
                // ignored.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(index);
                        if (selected != null && selected.isCacheable() && !selected.getSourceType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selected.getUri(), false, false);
                                // With the service bound, this break skips the intent path below.
                                break;
                            }
                            final Intent intent = new Intent("com.garvalix.tajwidmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.tajwidmp3.extra.FROM_URI", selected.getUri());
                            intent.putExtra("com.garvalix.tajwidmp3.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                // A download can be cancelled only through the bound cache service; when it is
                // unbound, nothing happens.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem selected = this.playlist.getItem(index);
                        if (selected != null) {
                            this.audioCacheService.cancelDownload(selected.getUri());
                        }
                    }
                    break;
                }
                // Groups 14 and 15 behave the same: play the row and log a Play event.
                case 14: {
                    this.playTrack(index);
                    Analytics.trackEvent("Audio", "Play", "Audio60910");
                    break;
                }
                case 15: {
                    this.playTrack(index);
                    Analytics.trackEvent("Audio", "Play", "Audio60910");
                    break;
                }
                // Pause and stop (group 17) apply only when the row is the current track of the
                // playlist the service holds; autoplay is turned off before the action intent is
                // sent.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.applyPlaylist();
                        this.audioService.setAutoplay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.applyPlaylist();
                        this.audioService.setAutoplay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // For the current track, seeks to 0 and, when the cache service is bound, resets
                // its resume position; for other rows only the resume position is reset, which
                // needs the cache service. Rows are redrawn only when something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.applyPlaylist();
                            this.audioService.setAutoplay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setResumePosition(this.playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setResumePosition(this.playlist.getUri(index), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file through the bound cache service, or through a
                // DELETE intent to AudioCacheService when it is not bound.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(index);
                        if (selected != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(selected.getUri());
                                break;
                            }
                            final Intent intent = new Intent("com.garvalix.tajwidmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.tajwidmp3.extra.FROM_URI", selected.getUri());
                            this.startService(intent);
                        }
                    }
                    break;
                }
                // Unknown groups return the superclass result directly, skipping handled.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast relies on the menu coming from the list view registered in onCreate, which
        // supplies AdapterContextMenuInfo.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        final int position = info.position + this.listOffset;
        // Positions outside the playlist get no entries. Each entry's id is the row position,
        // which onContextItemSelected reads back.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; the notification and alarm entries need
            // only their flags.
            if (this.allowRingtone && this.hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 0: {
                dialog = DialogHelper.createDialog(this);
                break;
            }
            case 2: {
                // Dialog 2 inflates its content once and keeps it in trackInfoView, which
                // onPrepareDialog fills each time the dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new InfoOkListener(this)).setOnCancelListener(new InfoCancelListener(this)).create();
                break;
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog; cancelling it goes to
                // ProgressCancelListener.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The provider's share intent is built once, when the menu is created, from the track
        // state at that moment.
        if (this.showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(this.createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateCommonMenu(inflater, menu);
        // refreshMenuItem is kept only while the refresh action is needed, and a progress request
        // made earlier is started now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        // cancel(true) allows the running lookup to be interrupted; the field is then cleared.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        // The service reference is dropped; the connection was already released in onStop.
        this.audioService = null;
        if (this.backgroundImage != null) {
            // Both the image and the background drawable are cleared so the view no longer holds
            // them.
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }
    
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Negative indexes are ignored; with listOffset at 0, a real row never produces one.
        final int index = this.listOffset + position;
        if (index >= 0) {
            this.playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio60910");
        }
        super.onListItemClick(l, v, position, id);
    }
    
    /**
     * handled true means consumed here. Otherwise ActionBarHelper and then the superclass get it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            default: {
                break;
            }
            // Stop counts as handled even when no service is bound and nothing is sent.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // The scroll position is saved first so updateListAdapter can restore listIndex and
            // listTop once the rebuilt list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio60910");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.share: {
                this.startActivity(this.createShareIntent());
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so ActionBarHelper and super still see them
            // after the mode changes.
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            // The repeat items count as handled only when a playlist exists; otherwise they fall
            // through to ActionBarHelper and the superclass without changing the mode.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        // Short-circuits: ActionBarHelper is asked only when this switch did not handle the item,
        // and the superclass only when neither did.
        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // Every pause stores the scroll position and player state, so a rebuilt list returns to
        // them.
        this.saveListPosition();
        this.retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set; otherwise it shows whatever
        // trackInfoView last held.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows track_has_no_title, so the title row is never
                    // blank.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    }
                    else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each of the five fields follows the same rule. If non-empty, its heading,
                // divider and text are VISIBLE. If null or empty, all three are GONE.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only a non-empty description schedules ScrollToEndRunnable; posting it
                        // to the ScrollView makes it run after this method returns.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToEndRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup that fits the item: RemoteInfoTask for live streams,
            // AssetInfoTask for bundled assets, and AudioInfoTask for other uris. Each task is
            // stored so onDestroy can cancel it.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.getSourceType().isLiveStream()) {
                    this.trackInfoItem = trackInfoItem;
                    final RemoteInfoListener remoteInfoListener = new RemoteInfoListener(this, trackInfoItem);
                    final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteInfoListener);
                    this.trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] { trackInfoItem.getUri() });
                }
                else {
                    this.trackInfoItem = trackInfoItem;
                    final LocalInfoListener localInfoListener = new LocalInfoListener(this, trackInfoItem);
                    if (trackInfoItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(localInfoListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String fileName = trackInfoItem.getUri();
                            // A restored screen may still wait for its playlist; the manager
                            // holds the one the item came from.
                            final Playlist source = (this.playlist != null) ? this.playlist : Audio60910_PlaylistManager.getCurrentPlaylist();
                            final String folder = (source != null) ? source.getFolder() : null;
                            // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
                            // folder opens the uri as given.
                            final String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            // AssetManager.openFd throws an IOException for a missing asset and
                            // also for an asset stored compressed.
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // On failure the task and item are cleared, and the error is posted so
                            // it runs after onPrepareDialog returns.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new InfoErrorRunnable(this, trackInfoItem));
                            }
                        }
                    }
                    else {
                        final AudioInfoTask audioInfoTask = new AudioInfoTask(localInfoListener);
                        this.trackInfoTask = audioInfoTask;
                        audioInfoTask.execute(new String[] { trackInfoItem.getUri() });
                    }
                }
            }
            else {
                // Without an item, no lookup starts; a posted runnable deals with the open dialog
                // and the error is logged.
                if (this.handler != null) {
                    this.handler.post(new InfoNullRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == 0) {
            DialogHelper.prepareDialog(dialog);
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks shuffle_mode_on.
                final MenuItem item = shuffleMenu.findItem((this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final RepeatMode repeatMode = this.getRepeatMode();
                int modeId;
                switch (repeatMode) {
                    case OFF: {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    // An unknown repeat mode checks the off entry, matching the indicator's
                    // default.
                    default: {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem modeItem = repeatMenu.findItem(modeId);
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
        // Only expandable playlists re-sync. A saved EXPANDED status triggers a new expansion and
        // SAVED a load with one-day max age; other statuses do nothing.
        if (this.playlistExpandable) {
            ActivityTracker.onRestart();
            final PlaylistStatus savedStatus = Audio60910_PlaylistManager.readStatus(this);
            if (savedStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (savedStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The state is only stashed here; onResume applies it to the list.
        this.listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityTracker.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag again.
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is written to the Bundle and also kept in the field;
        // onRestoreInstanceState reads the Bundle copy back.
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        // GettingTrackInfo is written only while a lookup item is set, so onCreate reads null
        // otherwise.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ActionBarHelper.updateActionBar(this.getSupportActionBar(), this.themeId);
        // The player type preference is re-read on each start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Binding is requested once per start; bindPending stays set until onStop clears it or
        // something else sets bound.
        if (!this.bound && !this.bindPending) {
            this.bindPending = true;
            // START action with PLAYER_TYPE 0, the same value that onClick sends with play.
            final Intent serviceIntent = new Intent("com.garvalix.tajwidmp3.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.garvalix.tajwidmp3.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE makes binding create the service if it is not running.
            this.bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The receivers are registered here and unregistered in onStop, so they only deliver while
        // the screen is started.
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.garvalix.tajwidmp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.garvalix.tajwidmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.garvalix.tajwidmp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.garvalix.tajwidmp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.garvalix.tajwidmp3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio60910$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.garvalix.tajwidmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garvalix.tajwidmp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio60910$SetRingtoneReceiver(this);
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio60910$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // With the service not yet bound, this only disables the seek bar when the layout has one.
        this.updatePlayerUi();
        Analytics.startSession(this, "Audio");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio60910_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // A running load task is cancelled with interruption allowed and forgotten.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        // unbindService is called even when only bindPending is set, and both flags are reset so
        // the next onStart binds again.
        if (this.bound || this.bindPending) {
            this.unbindService(this.playerConnection);
            this.bound = false;
            this.bindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next use looks them up again, which also makes
        // updatePlayerUi reset the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Any refresh progress or pending request ends with the stop.
        this.hideRefreshProgress();
        ActivityTracker.onStop(this);
        Analytics.endSession(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    private void saveListPosition() {
        // Stores the first visible row and its pixel offset, using 0 when the list has no
        // children. Example: row 12 scrolled 30 px above the top stores listIndex 12 and listTop
        // -30.
        final int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
        final View firstChild = this.getListView().getChildAt(0);
        int top;
        if (firstChild == null) {
            top = 0;
        }
        else {
            top = firstChild.getTop();
        }
        // getPreferences is per-activity.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                // Player state and current track are stored only when a playlist exists; the
                // previous values remain otherwise.
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }
    
    final void expandPlaylist() {
        // Publishes a playlist built like the one in onCreate but without addTracks, then asks the
        // manager to expand it from the track arrays named by resource id.
        final Intent intent = new Intent("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio60910_PlaylistManager.class);
        final Playlist newList = new PlaylistBuilder(this).setPath("Audio60910/playlist_459540_503402_60910").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
        // If the builder returns null, a toast is shown and the list is redrawn with the current
        // playlist.
        if (newList != null) {
            Audio60910_PlaylistManager.setCurrentPlaylist(newList);
            intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60910_track_files);
            intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60910_track_titles);
            intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60910_track_descriptions);
            intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60910_track_types);
            intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME", "Audio60910_playlist.json");
            // The manager is asked to save after expanding, so the receiver's EXPANDED branch does
            // not call savePlaylist.
            intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            // The progress stays until EXPANDED, an ERROR with ERROR_EXPANDING, or onStop hides
            // it.
            this.showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.updateListAdapter(this.getListView());
        }
    }
    
    private void loadPlaylist(final long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
        // expands the list on NOT_LOADED; maxAge is passed as MAX_AGE_MILLISECS.
        final Intent intent = new Intent("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.action.LOAD", null, this, Audio60910_PlaylistManager.class);
        intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME", "Audio60910_playlist.json");
        intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    
    private void updateListAdapter(final ListView listView) {
        if (listView != null) {
            // The first call creates the adapter; later calls only swap its playlist, so the list
            // keeps its adapter.
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio60910));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls to the position saved by saveListPosition; with nothing saved, that is
                // row 0 at offset 0.
                final int listIndex = preferences.getInt("listIndex", 0);
                final int listTop = preferences.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(listIndex, listTop);
            }
            // The pending sync runs only once both a playlist and the service exist, and it is
            // cleared after the check whether or not a track starts.
            if (this.pendingPlaylistSync && this.playlist != null && this.audioService != null) {
                final boolean playlistActive = this.playlist.matches(this.audioService.getPlaylist());
                // Example: an idle service gives playTrack(0); a service active on another
                // playlist also does; one active on this playlist, or neither idle nor active,
                // leaves playback alone.
                if (this.audioService.isIdle() || (this.audioService.isActive() && !playlistActive)) {
                    this.playTrack(0);
                }
                this.pendingPlaylistSync = false;
            }
        }
    }
    
    private void updateShuffleIndicator(final PlaylistMode mode) {
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                // Unknown modes show the off icon.
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }
    
    private void setPlaylistMode(final PlaylistMode newMode, final String status) {
        if (this.playlist != null) {
            // The activity's list is reshuffled on every switch to SHUFFLE, even when it was
            // already shuffled.
            this.playlist.setPlaylistMode(newMode);
            if (newMode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // The service's playlist gets the mode too, even when it is a different list from the
            // activity's.
            servicePlaylist.setPlaylistMode(newMode);
            // The service's list is reshuffled only when the activity has no playlist, or
            // hasSameOrder reports a different order.
            if (newMode == PlaylistMode.SHUFFLE && ((this.playlist != null) ? (!servicePlaylist.hasSameOrder(this.playlist)) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(newMode);
        // The mode name is persisted, and getPlaylistMode reads it back first.
        final SharedPreferences preferences = this.getSharedPreferences("com.garvalix.tajwidmp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // Only non-empty status text is toasted; the options-menu callers pass null and show
        // nothing.
        if (status != null && status.length() > 0) {
            this.showToast(status);
        }
    }
    
    private void updateRepeatIndicator(final RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }
    
    private void setRepeatMode(final RepeatMode newMode, final String status) {
        // The repeat mode goes to the service itself as well as to the activity's list, and is
        // persisted under REPEAT_MODE.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(newMode);
        }
        this.updateRepeatIndicator(newMode);
        final SharedPreferences preferences = this.getSharedPreferences("com.garvalix.tajwidmp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            this.showToast(status);
        }
    }
    
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so repeated taps update that toast rather
            // than creating a new one each time.
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }
    
    private void updatePlayPauseButtons(final boolean playbackActive) {
        // Pause shows only when playback is active and the service holds this playlist; otherwise
        // play shows. Example: a service playing a different playlist gives show false, so play
        // stays visible.
        final boolean show = playbackActive && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void playTrack(final int position) {
        // The index is set on the activity's list before the list is handed to the service.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // getListAdapter is used without a null check, so updateListAdapter must have run; a null
        // adapter item means nothing is played.
        final AudioItem selected = (AudioItem)this.getListAdapter().getItem(position);
        if (selected != null && this.audioService != null) {
            // The service gets the activity's list and then a PLAY intent with TRACK_INDEX;
            // autoplay is turned off first.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.applyPlaylist();
            this.audioService.setAutoplay(false);
            final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.garvalix.tajwidmp3.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Dropping trackTitleView makes updatePlayerUi take the title from the service.
            this.trackTitleView = null;
            // When unbound, the play intent is reused to bind, and the UI is not refreshed here.
            if (!this.bound) {
                this.bindPending = true;
                this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
            }
            else {
                this.updatePlayerUi();
            }
        }
    }
    
    private void setCurrentTime(final String time) {
        // The view is found lazily and cached; without it, the text is silently not shown.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }
    
    private void setTotalTime(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }
    
    final void setTrackTitle(final String title) {
        // statusText is updated even when the view is missing, so onSaveInstanceState saves it and
        // onCreate restores it.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }
    
    private Intent createShareIntent() {
        String trackTitle = "";
        // With a current service track, the text is listening_to with the now-playing text, unless
        // that text is empty or no_track, then a space and the uri if it is public. Example: text
        // "X" and public uri "u" give the listening_to text for X, a space, and u.
        if (this.audioService != null && this.audioService.hasCurrentTrack()) {
            final String serviceTitle = this.audioService.getNowPlayingText();
            if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(this.getString(R.string.no_track))) {
                trackTitle = this.getString(R.string.listening_to, new Object[] { serviceTitle });
            }
            final AudioItem item = this.audioService.getCurrentItem();
            if (item != null && item.hasPublicUri()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += item.getUri();
            }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            trackTitle = this.getTrackLabel(this.playlist.getCurrentItem());
        }
        // Any empty result falls back to the listening_to text with the app name.
        if (trackTitle.length() == 0) {
            trackTitle = this.getString(R.string.listening_to, new Object[] { ActionBarHelper.getAppName(this, this.themeId) });
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
        return intent;
    }
    
    /**
     * Example: title "T", album "A", year "Y" gives "T (A, Y)". With no title, the URI alone is
     * used with no parentheses and no link suffix. The result is wrapped in the listening_to
     * string, or "" so that the callers fall back to the app name.
     */
    private String getTrackLabel(final AudioItem item) {
        String name = "";
        if (item != null) {
            final String trackTitle = item.getTitle();
            if (trackTitle == null || trackTitle.length() <= 0) {
                final String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    name = item.getUri();
                }
            }
            else {
                name = trackTitle;
                final String album = item.getAlbum();
                final String artist = item.getArtist();
                final String year = item.getYear();
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: artist "Ar" and year "Y" without an album give "T (Ar, Y)"; year alone
                // gives "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name = name + ", " + artist;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                if (item.hasPublicUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.getUri();
                }
            }
        }
        return (name.length() > 0) ? this.getString(R.string.listening_to, new Object[] { name }) : "";
    }
    
    private void showRefreshProgress() {
        // setActionView swaps the refresh icon for the indeterminate progress layout.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressStartPending = false;
        }
        else {
            // the refresh action is not created yet; start the progress once the menu exists
            this.progressStartPending = true;
        }
    }
    
    final void hideRefreshProgress() {
        // Also drops a pending request, so a progress requested before the menu existed is not
        // started later.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressStartPending = false;
    }
    
    final void savePlaylist() {
        // The manager saves whatever setCurrentPlaylist holds, so the activity's list, null
        // included, is published before the SAVE request starts.
        final Intent intent = new Intent("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.action.SAVE", null, this, Audio60910_PlaylistManager.class);
        intent.putExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.FILENAME", "Audio60910_playlist.json");
        Audio60910_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        final SharedPreferences preferences = this.getSharedPreferences("com.garvalix.tajwidmp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // The stored preference wins: a missing key gives OFF, and the fallbacks below run
            // only when preferences are null. A stored name that is not a RepeatMode constant
            // makes valueOf throw.
            final String modestr = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modestr);
        }
        // Fallback order: the activity's list, then the service, then OFF.
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.getRepeatMode();
            }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    final PlaylistMode getPlaylistMode() {
        PlaylistMode shuffle = null;
        final SharedPreferences preferences = this.getSharedPreferences("com.garvalix.tajwidmp3.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // Same scheme as getRepeatMode: a missing key gives SEQUENTIAL, and an unknown stored
            // name makes valueOf throw.
            final String shufflestr = preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            shuffle = PlaylistMode.valueOf(shufflestr);
        }
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.getPlaylistMode();
            }
            else if (this.audioService != null) {
                shuffle = this.audioService.getPlaylistMode();
            }
            else {
                shuffle = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }
    
    final boolean isPlaylistActive() {
        // The receivers and buttons use this to decide whether service events and controls concern
        // this screen's list.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    final void updatePlayerUi() {
        // The seek bar is always looked up fresh, which also restores it after onStop dropped it.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The seek bar is enabled only while the service holds this playlist; otherwise it is
            // disabled and nothing else changes.
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when the view was dropped, by
                    // playTrack or onStop.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int currentPosition = this.audioService.getPosition();
                    // A position of -1 shows 0:00 and an empty bar, and a duration of -1 below
                    // shows 0:00 total.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }

                    // While playing, progressRunnable is posted on the seek bar to run 1000 ms
                    // later.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh while the playlist is active.
                this.seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            // Play always hands the activity's list to the service before the PLAY intent.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.applyPlaylist();
                    final Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // TRACK_INDEX is the list's current index, or 0 without a playlist;
                    // PLAYER_TYPE matches the 0 sent by onStart.
                    startIntent.putExtra("com.garvalix.tajwidmp3.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.garvalix.tajwidmp3.extra.PLAYER_TYPE", 0);
                    this.startService(startIntent);
                    Analytics.trackEvent("Audio", "Play", "Audio60910");
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is not on this list, prev and next only move the list's own
                // index and redraw the rows, without playing anything.
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.moveToNext(AdvanceMode.MANUAL);
                    final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Toggles shuffle with a toast: SEQUENTIAL turns it on, and any other mode turns
                // it off.
                if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                final RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    private void setAsRingtone(final int index, final int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and telephony for the ringtone type; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getSourceType().isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getTypeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService gets the item, the list's folder and the type, and
                        // reports back through SetRingtoneReceiver's RINGTONE_SET and ERROR
                        // actions.
                        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.garvalix.tajwidmp3.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.garvalix.tajwidmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        ringtoneIntent.putExtra("com.garvalix.tajwidmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getTypeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted, and any other value
     * throws. The error toasts in setAsRingtone call this too.
     */
    private String getTypeLabel(final int ringtoneType) {
        String typeLabel = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeLabel = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeLabel = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeLabel = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return typeLabel;
    }
    
    /**
     * A missing manager is treated as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is reported by devices without a phone radio, such as Wi-Fi-only
        // tablets.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
