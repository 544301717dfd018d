/*
 * Runs on the UI thread from the task's onPostExecute. onTrackInfo copies the results into the
 * screen's trackInfo fields and swaps the dialogs, and onTrackInfoError clears the same task state
 * before reporting.
 */
package com.garvalix.tajwidmp3;

/**
 * Fills Audio60872's info fields from what a task read, a missing part taken from the playlist
 * entry: a file's tags (AssetInfoTask, AudioInfoTask), which have no Shoutcast part, or what a live
 * stream's server tells (RemoteInfoTask), its stream title and Shoutcast part. Then dialog 3
 * (progress) gives way to dialog 2 (the info); a failure closes dialog 3 and is reported.
 */
public class TrackInfoListener implements TrackInfoTask.Callback {
	final Audio60872 activity;
	final AudioItem item;

	public TrackInfoListener(Audio60872 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item     = item;
	}

	@Override
	public void onTrackInfo(TrackInfoTask<?> task) {
		// Each tag falls back separately, so a file may show its own title with the playlist
		// entry's artist.
		activity.trackInfoTitle       = TrackInfoTask.or(task.title, item.getTitle());
		activity.trackInfoArtist      = TrackInfoTask.or(task.artist, item.getArtist());
		activity.trackInfoAlbum       = TrackInfoTask.or(task.album, item.getAlbum());
		activity.trackInfoYear        = TrackInfoTask.or(task.year, item.getYear());
		// The Shoutcast part has no fallback from the playlist entry and is copied as the task
		// left it.
		activity.trackInfoShoutcast   = task.shoutcast;
		activity.trackInfoDescription = item.getDescription();
		// New information is shown from its top; only a recreated dialog keeps its offset.
		activity.trackInfoScrollY     = 0;
		// All fields and the flag are set before showDialog, so they are in place when dialog 2 is
		// prepared from them.
		activity.showingTrackInfo     = true;
		// Cleared so that the loading dialog's cancel listener finds no finished task to cancel.
		activity.trackInfoTask        = null;
		activity.trackInfoItem        = null;
		activity.dismissDialog(Audio60872.DIALOG_TRACK_INFO_LOADING);
		activity.showDialog(Audio60872.DIALOG_TRACK_INFO);
	}

	@Override
	public void onTrackInfoError() {
		activity.trackInfoTask        = null;
		activity.trackInfoItem        = null;
		// Called directly instead of posted, because the callback already runs on the UI thread.
		new TrackInfoErrorRunnable(activity, item).run();
	}
}
