/*
 * Reacts to the playlist manager's broadcasts for an Audio60410 screen. A loaded or expanded
 * playlist is taken from Audio60410_PlaylistManager and given the modes stored in preferences. It
 * is then installed in the activity and its list, and pushed to the audio service when the service
 * holds no playlist or a matching one. A failed load falls back to expanding, and both a finished
 * expansion and an expansion error hide the refresh spinner.
 */
package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60410$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio60410 activity;
	
	public Audio60410$PlaylistManagerReceiver(Audio60410 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.garvalix.tajwidmp3.Audio60410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// sameList is computed before activity.playlist is replaced, so it compares the
			// service with the old list. A service with no playlist counts as a match: it then
			// gets the new list.
			boolean sameList = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(activity.playlist));
			// The modes come from the shared preferences through the activity, so the user's
			// current choice overrides whatever the stored list carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist loadedPlaylist = Audio60410_PlaylistManager.getPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.applyPlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateIndicators();
				// The freshly loaded list is written back at once, now carrying the current modes.
				activity.savePlaylist();
				if (sameList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}
				activity.updateSeekBar();
				// A paused track gets its position updater restarted once the seek bar has been
				// refreshed.
				if ((activity.audioService != null) && activity.isPlayingThisPlaylist()) {
					if (activity.audioService.getState() == PlayerState.Paused) {
						activity.startPositionUpdater();
					}
				}
			}
		}
		else if ("com.garvalix.tajwidmp3.Audio60410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A list that could not be loaded is rebuilt by expanding, which shows the spinner
			// until PLAYLIST_EXPANDED or ERROR arrives.
			activity.expandPlaylist();
		}
		else if ("com.garvalix.tajwidmp3.Audio60410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean sameList = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist expandedPlaylist = Audio60410_PlaylistManager.getPlaylist();
			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.applyPlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateIndicators();
				if (sameList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}
			}
     		// The spinner is hidden even when the manager returned no playlist.
     		activity.hideProgress();
		}
		else if ("com.garvalix.tajwidmp3.Audio60410.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.garvalix.tajwidmp3.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws for a status name outside PlaylistStatus.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
				// Only an expansion failure needs the spinner hidden. Other errors change nothing
				// here.
				case ERROR_EXPANDING:
		     		activity.hideProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
