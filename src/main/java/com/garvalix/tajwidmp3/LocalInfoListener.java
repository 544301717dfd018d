/*
 * Callback for a TrackInfoTask. It writes the result into Audio60910's fields and swaps its
 * progress dialog for the info dialog, going through the screen's static helpers for the resets.
 */
package com.garvalix.tajwidmp3;

/**
 * Fills Audio60910's info fields from what a task read, a missing part taken from the playlist
 * entry: a file's tags (AssetInfoTask, AudioInfoTask), which have no Shoutcast part, or what a live
 * stream's server tells (RemoteInfoTask), its stream title and Shoutcast part. Then dialog 3
 * (progress) gives way to dialog 2 (the info); a failure closes dialog 3 and is reported.
 */
public class LocalInfoListener implements TrackInfoTask.Callback {
	final Audio60910 activity;
	final AudioItem item;

	public LocalInfoListener(Audio60910 activity, AudioItem item) {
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
		// The Shoutcast part has no fallback, and the description always comes from the entry,
		// never from the task.
		activity.trackInfoShoutcast   = task.shoutcast;
		activity.trackInfoDescription = item.getDescription();
		// New information is shown from its top; only a recreated dialog keeps its offset.
		Audio60910.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo     = true;
		// The task and pending item are cleared before the dialogs change, so the screen's fields
		// match the dialog being shown.
		Audio60910.clearTrackInfoTask(activity);
		Audio60910.clearTrackInfoItem(activity);
		activity.dismissDialog(3);
		activity.showDialog(2);
	}

	@Override
	public void onTrackInfoError() {
		// On failure they are cleared the same way. showingTrackInfo is left as it was, and
		// InfoErrorRunnable closes dialog 3 and reports at once, on this thread.
		Audio60910.clearTrackInfoTask(activity);
		Audio60910.clearTrackInfoItem(activity);
		new InfoErrorRunnable(activity, item).run();
	}
}
