/*
 * Installs the playlist held by Audio60910_PlaylistManager into the activity when the manager
 * reports a result. On LOADED and EXPANDED it takes getCurrentPlaylist, reapplies the stored
 * shuffle and repeat modes, syncs the list with AudioService, and rebuilds the list and
 * indicators; LOADED also saves the list and refreshes the player views. NOT_LOADED asks the
 * activity to expand instead, and an ERROR with status ERROR_EXPANDING stops the refresh progress
 * indicator.
 */
package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60910$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio60910 activity;

    public Audio60910$PlaylistManagerReceiver(final Audio60910 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        boolean newPlaylist = true;
        final String action = intent.getAction();
        if ("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // newPlaylist stays true only when the service is bound and either has no playlist or
            // holds one that matches the activity's previous list. Example: a bound service
            // playing a non-matching playlist gives false, so the setPlaylist call below is
            // skipped.
            if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().matches(this.activity.playlist)) {
                newPlaylist = false;
            }
            // The modes are read before the swap, so the stored choices override whatever modes
            // the loaded list carried.
            final RepeatMode savedRepeat = this.activity.getRepeatMode();
            final PlaylistMode savedShuffle = this.activity.getPlaylistMode();
            final Playlist loadedPlaylist = Audio60910_PlaylistManager.getCurrentPlaylist();
            // When the manager returns null, the activity's list and UI stay as they were.
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(savedRepeat);
                this.activity.playlist.setPlaylistMode(savedShuffle);
                // syncServicePlaylist may already hand the list to the service; in the newPlaylist
                // case, setPlaylist and applyPlaylist run a second time.
                Audio60910.syncServicePlaylist(this.activity, this.activity.playlist);
                Audio60910.refreshListAdapter(this.activity, this.activity.getListView());
                Audio60910.refreshIndicators(this.activity);
                this.activity.savePlaylist();
                if (newPlaylist) {
                    // audioService is non-null here because newPlaylist can stay true only while
                    // it is bound.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.applyPlaylist();
                }
                Audio60910.playbackFlag();
                this.activity.updatePlayerUi();
                Audio60910.positionFlag();
                // A paused playback of this list gets the poller running, as the Paused state
                // broadcast would have done.
                if (this.activity.audioService != null && this.activity.isPlaylistActive() && this.activity.audioService.getState() == PlayerState.Paused) {
                    Audio60910.startProgressPoller(this.activity);
                }
                Audio60910.cacheFlag();
            }
        }
        else if ("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no saved playlist could be loaded, the list is rebuilt by expansion instead.
            this.activity.expandPlaylist();
        }
        else if ("com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The EXPANDED branch does the same checks as LOADED but does not call savePlaylist,
            // because the EXPAND request already sets SAVE_AFTER_EXPANDING.
            if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().matches(this.activity.playlist)) {
                newPlaylist = false;
            }
            final RepeatMode savedRepeat = this.activity.getRepeatMode();
            final PlaylistMode savedShuffle = this.activity.getPlaylistMode();
            final Playlist loadedPlaylist = Audio60910_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(savedRepeat);
                this.activity.playlist.setPlaylistMode(savedShuffle);
                Audio60910.syncServicePlaylist(this.activity, this.activity.playlist);
                Audio60910.refreshListAdapter(this.activity, this.activity.getListView());
                Audio60910.refreshIndicators(this.activity);
                if (newPlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.applyPlaylist();
                }
                Audio60910.cacheFlag();
            }
            // The progress indicator stops even when the manager returned no playlist.
            this.activity.hideRefreshProgress();
        }
        else if (!"com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.garvalix.tajwidmp3.Audio60910.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusStr = intent.getStringExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
                // valueOf throws for a status name that is not a constant; only ERROR_EXPANDING
                // has an effect, stopping the indicator that expandPlaylist started.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                switch (status) {
                    case ERROR_EXPANDING: {
                        this.activity.hideRefreshProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
