/*
 * Callback for a TrackInfoTask. It writes the result into Audio60410's fields and swaps its
 * progress dialog for the info dialog.
 */
package com.garvalix.tajwidmp3;

/**
 * Fills Audio60410's info fields from what a task read, a missing part taken from the playlist
 * entry: a file's tags (AssetInfoTask, AudioInfoTask), which have no Shoutcast part, or what a live
 * stream's server tells (RemoteInfoTask), its stream title and Shoutcast part. Then dialog 3
 * (progress) gives way to dialog 2 (the info); a failure closes dialog 3 and is reported.
 */
public class InfoCallback implements TrackInfoTask.Callback {
	final Audio60410 activity;
	final AudioItem item;

	public InfoCallback(Audio60410 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item     = item;
	}

	@Override
	public void onTrackInfo(TrackInfoTask<?> task) {
		// Each field falls back on its own. A file tagged with a title but no artist shows its tag
		// title with the entry's artist.
		activity.trackInfoTitle       = TrackInfoTask.or(task.title, item.getTitle());
		activity.trackInfoArtist      = TrackInfoTask.or(task.artist, item.getArtist());
		activity.trackInfoAlbum       = TrackInfoTask.or(task.album, item.getAlbum());
		activity.trackInfoYear        = TrackInfoTask.or(task.year, item.getYear());
		// The Shoutcast part has no fallback; for a file it is whatever the task left in it.
		activity.trackInfoShoutcast   = task.shoutcast;
		// The description always comes from the playlist entry, never from the task.
		activity.trackInfoDescription = item.getDescription();
		// New information is shown from its top; only a recreated dialog keeps its offset.
		activity.trackInfoScrollY     = 0;
		// The flag is set and the task and pending item are cleared before the dialogs change, so
		// the screen's fields match the dialog being shown.
		activity.showingTrackInfo     = true;
		activity.trackInfoTask        = null;
		activity.pendingTrackInfoItem = null;
		activity.dismissDialog(3);
		activity.showDialog(2);
	}

	@Override
	public void onTrackInfoError() {
		// On failure the task and pending item are cleared as on success, but showingTrackInfo is
		// left alone. ShowInfoErrorRunnable then closes dialog 3 and reports at once, on this
		// thread.
		activity.trackInfoTask        = null;
		activity.pendingTrackInfoItem = null;
		new ShowInfoErrorRunnable(activity, item).run();
	}
}
