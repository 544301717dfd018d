/*
 * Keeps the Audio60872 screen's play and pause buttons, seek bar, time text and track title in
 * step with the audio service's broadcasts. Every action is ignored unless the activity reports
 * that the service is playing the activity's own playlist, so broadcasts about another playlist
 * leave this screen alone. State changes are mapped through PlayerState to button,
 * progress-indicator and seek-bar updates, and after any state change the list adapter is told to
 * redraw its rows. The receiver keeps the activity it was built with and reads and writes that
 * activity's package-visible fields directly.
 */
package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio60872$AudioServiceReceiver extends BroadcastReceiver {

	final Audio60872 activity;

	public Audio60872$AudioServiceReceiver(Audio60872 activity) {
		super();
		this.activity = activity;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// isPlayingThisPlaylist is false while the activity has no audioService, so no broadcast
		// is handled before a service reference is set.
		if (this.activity.isPlayingThisPlaylist()) {
			if ("com.garvalix.tajwidmp3.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent
						.getStringExtra("com.garvalix.tajwidmp3.extra.STATE");
				intent.getIntExtra("com.garvalix.tajwidmp3.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a string that is not a PlayerState
				// name, and NullPointerException when the extra is missing; neither is caught
				// here.
				PlayerState playerState = PlayerState.valueOf(state);
				switch (playerState) {
					// Preparing resets the seek bar and the time text to zero for the coming track
					// and already shows the pause button before audio starts.
					case Preparing:
						if (this.activity.audioService != null) {
							this.activity.setTrackTitle(this.activity.audioService
									.getNowPlayingText());
						}
						this.activity.updatePlayPauseButtons(true);
						if (this.activity.progressIndicator != null
								&& this.activity.currentTimeView != null) {
							this.activity.progressIndicator.start();
							this.activity.currentTimeView
									.setVisibility(View.VISIBLE);
						}
						if (this.activity.seekBar != null) {
							this.activity.seekBar.setProgress(0);
						}
						this.activity.setCurrentTimeText("0:00");
						break;
					case Playing:
						// updateSeekBar reads duration and position from the service again and,
						// while playing, schedules the next periodic refresh.
						activity.updateSeekBar();
						this.activity.updatePlayPauseButtons(true);
						if (this.activity.progressIndicator != null
								&& this.activity.currentTimeView != null) {
							this.activity.progressIndicator.start();
							this.activity.currentTimeView
									.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						this.activity.updatePlayPauseButtons(false);
						if (this.activity.progressIndicator != null) {
							this.activity.progressIndicator.stop();
						}
						break;
					case Stopped:
						// onStop clears seekBar, so after a restart it may be null here and is
						// looked up again before it is reset.
						if (this.activity.seekBar == null) {
							this.activity.seekBar = (SeekBar) this.activity
									.findViewById(R.id.seekbar);
						}
						if (this.activity.seekBar != null) {
							this.activity.seekBar.setProgress(0);
						}
						this.activity.setCurrentTimeText("0:00");
						this.activity.updatePlayPauseButtons(false);
						if (this.activity.progressIndicator != null
								&& this.activity.currentTimeView != null) {
							this.activity.progressIndicator.stop();
							this.activity.currentTimeView
									.setVisibility(View.VISIBLE);
						}
						// After a stop the title is blanked, unless it already shows the no_track
						// placeholder, which is kept.
						if (this.activity.statusText != null
								&& !this.activity.statusText
										.equals(activity
												.getString(R.string.no_track))) {
							this.activity.setTrackTitle("");
						}
						break;
				}

				// notifyDataSetChanged makes the rows redraw so any per-row state reflects the new
				// player state.
				BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
			} else if ("com.garvalix.tajwidmp3.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (this.activity.seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// updateSeekBar sets from the service duration; 0 is used when the extra is
					// missing.
					int position = intent
							.getIntExtra(
									"com.garvalix.tajwidmp3.extra.SEEK_POSITION",
									0);
					this.activity.seekBar.setProgress(position);
					this.activity.setCurrentTimeText(TimeFormatter
							.format(position));
				}
			} else if ("com.garvalix.tajwidmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.garvalix.tajwidmp3.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to no_track; a real text is blanked while
				// the service is stopped, matching the Stopped case above, unless the title
				// already shows no_track.
				if (text == null || text.length() == 0) {
					text = this.activity
							.getString(R.string.no_track);
				} else if (this.activity.audioService != null
						&& this.activity.audioService.getState() == PlayerState.Stopped
						&& this.activity.statusText != null
						&& !this.activity.statusText
								.equals(this.activity
										.getString(R.string.no_track))) {
					text = "";
				}
				this.activity.setTrackTitle(text);
			} else if ("com.garvalix.tajwidmp3.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.garvalix.tajwidmp3.broadcast.ERROR"
					.equals(action)) {
				String message = intent
						.getStringExtra("com.garvalix.tajwidmp3.extra.ERROR_MESSAGE");
				// Without a message the title is left as it was.
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
