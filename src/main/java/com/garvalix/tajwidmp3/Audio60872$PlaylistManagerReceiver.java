/*
 * Applies the playlist manager's results to the Audio60872 screen by installing the manager's
 * current playlist in the activity and redrawing the list, indicators and seek bar. The loaded and
 * expanded cases share the same steps: record whether the service was on this screen's playlist
 * before the swap, copy the stored repeat and shuffle modes onto the new playlist, sync it into
 * the service, then redraw. A failed load starts an expansion instead, and an expansion error only
 * hides the refresh spinner.
 */
package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60872$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio60872 activity;

	public Audio60872$PlaylistManagerReceiver(Audio60872 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// Worked out before activity.playlist is replaced, so the comparison is made against
			// the old playlist. A service with no playlist counts as playing this one; with no
			// service it is false.
			boolean serviceIsPlayingThisPlaylist;
			if (activity.audioService != null) {
				Playlist playlist = activity.audioService
						.getPlaylist();
				serviceIsPlayingThisPlaylist = playlist == null
						|| playlist.matches(activity.playlist);
			} else {
				serviceIsPlayingThisPlaylist = false;
			}
			// Both modes come from the stored preferences, so the user's choice overrides whatever
			// modes the loaded playlist carries.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity
					.getPlaylistMode();
			Playlist newPlaylist = Audio60872_PlaylistManager
					.getCurrentPlaylist();
			// When the manager has no current playlist, nothing on screen changes.
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity
						.getPlaylistMode());
				activity.updateRepeatIndicator(activity
						.getRepeatMode());
				// The loaded playlist is written back to the manager's file; the expanded case
				// skips this because expandPlaylist asks for SAVE_AFTER_EXPANDING.
				activity.savePlaylist();
				// Only when the service was on this playlist before the swap is it handed the new
				// object and told to apply it.
				if (serviceIsPlayingThisPlaylist) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}
				activity.updateSeekBar();
				// After a reload a paused service should not leave the progress indicator running.
				if (activity.audioService != null
						&& activity.isPlayingThisPlaylist()) {
					if (activity.audioService.getState() == PlayerState.Paused) {
						if (activity.progressIndicator != null) {
							activity.progressIndicator.stop();
						}
					}
				}
			}
		} else if ("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// With no saved playlist to load, it is rebuilt from the resource arrays by an
			// expansion.
			activity.expandPlaylist();
		} else if ("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean serviceIsPlayingThisPlaylist;
			if (activity.audioService != null) {
				Playlist playlist = activity.audioService
						.getPlaylist();
				serviceIsPlayingThisPlaylist = playlist == null
						|| playlist.matches(activity.playlist);
			} else {
				serviceIsPlayingThisPlaylist = false;
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity
					.getPlaylistMode();
			Playlist newPlaylist = Audio60872_PlaylistManager
					.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity
						.getPlaylistMode());
				activity.updateRepeatIndicator(activity
						.getRepeatMode());
				if (serviceIsPlayingThisPlaylist) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}
			}
			// The spinner is hidden even when the manager had no playlist to install.
			activity.hideRefreshProgress();
		} else if ("com.garvalix.tajwidmp3.Audio60872.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String statusString = intent
					.getStringExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws IllegalArgumentException if the status string is not a
				// PlaylistStatus name; only ERROR_EXPANDING changes anything.
				PlaylistStatus status = PlaylistStatus
						.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
