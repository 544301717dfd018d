/*
 * Turns AudioService broadcasts into updates of the Audio60910 screen it was built with. An intent
 * is ignored unless isPlaylistActive reports that the service holds the activity's own playlist;
 * after that check, the action picks the branch. State changes set the play/pause buttons, the
 * seek bar, the time text and the title, start or stop the progress poller, and redraw the list
 * rows. Position, now-playing text and error broadcasts touch only the seek bar, the time or the
 * title.
 */
package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio60910$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio60910 activity;
    
    /**
     * The activity registers this receiver in onStart and unregisters it in onStop, so broadcasts
     * arrive only while that activity is started.
     */
    public Audio60910$AudioServiceReceiver(final Audio60910 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Broadcasts for another playlist, or any that arrive before the service is bound, are
        // dropped here.
        if (this.activity.isPlaylistActive()) {
            if ("com.garvalix.tajwidmp3.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.garvalix.tajwidmp3.extra.STATE");
                intent.getIntExtra("com.garvalix.tajwidmp3.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws IllegalArgumentException for a name that is not a
                // constant, and NullPointerException when the STATE extra is missing.
                switch (PlayerState.valueOf(stateStr)) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // the poller, and zeroes the seek bar and time for the coming track.
                    case Preparing: {
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        Audio60910.setPlayPauseState(this.activity, true);
                        Audio60910.stopProgressPoller(this.activity);
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        Audio60910.showCurrentTime(this.activity, "0:00");
                        break;
                    }
                    case Stopped: {
                        Audio60910.resetProgress(this.activity);
                        Audio60910.setPlayPauseState(this.activity, false);
                        Audio60910.stopProgressPoller(this.activity);
                        // The title is blanked only when it shows something other than the
                        // no_track text; the no_track text is left in place.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing lets updatePlayerUi re-read duration and position from the
                        // service before the buttons are set.
                        Audio60910.playbackFlag();
                        this.activity.updatePlayerUi();
                        Audio60910.setPlayPauseState(this.activity, true);
                        Audio60910.stopProgressPoller(this.activity);
                        break;
                    }
                    // Paused shows the play button and starts the poller, the reverse of what the
                    // Playing branch does with the poller.
                    case Paused: {
                        Audio60910.setPlayPauseState(this.activity, false);
                        Audio60910.startProgressPoller(this.activity);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows are redrawn after every state change so the adapter reflects the new
                // state.
                final BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvalix.tajwidmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // With no seek bar (onStop drops it and it has not been found again), position
                // updates are not shown.
                if (this.activity.seekBar != null) {
                    final int pos = intent.getIntExtra("com.garvalix.tajwidmp3.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(pos);
                    Audio60910.showCurrentTime(this.activity, Audio60910.formatTime(pos));
                }
                else {
                    Audio60910.positionFlag();
                }
            }
            else if ("com.garvalix.tajwidmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio60910.nowPlayingFlag();
                String nowPlaying = intent.getStringExtra("com.garvalix.tajwidmp3.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes no_track. A real text is blanked instead when the
                // service is stopped and the title already shows something else. Example: stopped
                // service, title "A", text "B" gives "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = this.activity.getString(R.string.no_track);
                }
                else if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                this.activity.setTrackTitle(nowPlaying);
            }
            else if (!"com.garvalix.tajwidmp3.broadcast.TRACK_CHANGED".equals(action) && "com.garvalix.tajwidmp3.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.garvalix.tajwidmp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    this.activity.setTrackTitle(message);
                }
            }
        }
    }
}
