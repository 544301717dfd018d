/*
 * Turns player broadcasts into updates of an Audio60410 screen, but only while that screen's
 * playlist matches the one the audio service holds. State changes set the play and pause buttons,
 * seek bar, time text and title, then redraw the list rows. Position broadcasts move the seek bar
 * and current time, and text broadcasts set the title, with the no_track placeholder when the text
 * is empty. The receiver writes straight into the activity's package-visible fields and helpers.
 * The activity registers it in onStart and removes it in onStop.
 */
package com.garvalix.tajwidmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio60410$AudioServiceReceiver extends BroadcastReceiver {
	final Audio60410 activity;
	
	public Audio60410$AudioServiceReceiver(Audio60410 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
        // Broadcasts that arrive while the service plays another list are dropped entirely, so
        // another screen's playback never moves these controls.
        if (activity.isPlayingThisPlaylist()) {
        	if ("com.garvalix.tajwidmp3.broadcast.STATE_CHANGED".equals(action)) {
		    	String playerStateName = intent.getStringExtra("com.garvalix.tajwidmp3.extra.STATE");
		    	int playerTypeId       = intent.getIntExtra("com.garvalix.tajwidmp3.extra.PLAYER_TYPE", 0);
		   		
		        // valueOf throws for a name outside PlayerState, so every STATE_CHANGED sender
		        // must put a valid state name in the extra.
		        PlayerState playerState = PlayerState.valueOf(playerStateName);
		        switch (playerState) {
		        case Paused:
		        	activity.updatePlayPauseButtons(false);
	    			// While paused, the position updater is started. Playing and Preparing stop it
	    			// through resetPositionView.
	    			activity.startPositionUpdater();
		        	break;
		        	
		        case Stopped:
	     			activity.resetSeekBar();
	     			activity.updatePlayPauseButtons(false);     
	     			activity.resetPositionView();
	     			// The title is blanked only when it shows a real track name, so a stopped
	     			// player keeps the no_track placeholder if that is what is shown.
	     			if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
		     			activity.setTrackTitle("");
	     			}
	     			break;
	     			
		        case Playing:
			    	activity.updateSeekBar();
	    			activity.updatePlayPauseButtons(true);
	    			activity.resetPositionView();
		        	break;
		        	
		        case Preparing:
			       	// Determine the track name.
	        		if (activity.audioService != null) {
	        			// Preparing takes the upcoming title straight from the bound service
	        			// instead of waiting for a text broadcast.
	        			String trackName = activity.audioService.getNowPlayingText();
	        			activity.setTrackTitle(trackName);
	        		}
			       	activity.updatePlayPauseButtons(true);
        			activity.resetPositionView();
        			if (activity.seekBar != null) {
        				activity.seekBar.setProgress(0);
        			}
        			activity.setCurrentTime("0:00");
    	        	break;
		        	
		        default:
		        	break;
		        }
		        // Rows are redrawn after every state change. The cast expects the list adapter to
		        // be a BaseAdapter.
		        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
        	}
        	else if ("com.garvalix.tajwidmp3.broadcast.POSITION_CHANGED".equals(action)) {
        		if (activity.seekBar != null) {
        			int position = intent.getIntExtra("com.garvalix.tajwidmp3.extra.SEEK_POSITION", 0);
        			// The position extra defaults to 0 and goes onto the same scale as the maximum
        			// that updateSeekBar takes from getDuration.
        			activity.seekBar.setProgress(position);
	        		activity.setCurrentTime(TimeFormatter.format(position));
        		}
            }
        	else if ("com.garvalix.tajwidmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		String trackName = intent.getStringExtra("com.garvalix.tajwidmp3.extra.NOW_PLAYING_TEXT");
        		// An empty or missing text shows the no_track placeholder.
        		if ((trackName == null) || (trackName.length() == 0)) {
        			trackName = activity.getString(R.string.no_track);
        		}
        		else if (activity.audioService != null) {
        			PlayerState state = activity.audioService.getState();
        			// A stopped player that is showing a real title gets an empty title instead of
        			// the new text, matching the Stopped branch above.
        			if ((state == PlayerState.Stopped) && (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
        				trackName = "";
        			}
        		}
        		activity.setTrackTitle(trackName);
        	}
        	else if ("com.garvalix.tajwidmp3.broadcast.TRACK_CHANGED".equals(action)) {
        		// Track changes need no handling here.
        	}
        	else if ("com.garvalix.tajwidmp3.broadcast.ERROR".equals(action)) {
        		String message = intent.getStringExtra("com.garvalix.tajwidmp3.extra.ERROR_MESSAGE");
        		if (message != null) {
        			// A missing message leaves the current title as it is.
        			activity.setTrackTitle(message);
        		}
        	}
        }
	}
}
