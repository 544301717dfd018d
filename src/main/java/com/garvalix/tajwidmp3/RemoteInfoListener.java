package com.garvalix.tajwidmp3;

/**
 * Fills Audio60910's info fields from what a live stream's server tells (RemoteInfoTask): the
 * stream title, else the entry's own title, and the Shoutcast part; the rest comes from the
 * playlist entry. Then dialog 3 (progress) gives way to dialog 2 (the info); a failure closes
 * dialog 3 and is reported.
 */
public class RemoteInfoListener implements TrackInfoTask.Callback {
	final Audio60910 activity;
	final AudioItem item;

	public RemoteInfoListener(Audio60910 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item     = item;
	}

	@Override
	public void onTrackInfo(TrackInfoTask<?> task) {
		activity.trackInfoTitle       = TrackInfoTask.or(task.title, item.getTitle());
		activity.trackInfoArtist      = item.getArtist();
		activity.trackInfoAlbum       = item.getAlbum();
		activity.trackInfoYear        = item.getYear();
		activity.trackInfoShoutcast   = task.shoutcast;
		activity.trackInfoDescription = item.getDescription();
		// New information is shown from its top; only a recreated dialog keeps its offset.
		Audio60910.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo     = true;
		Audio60910.clearTrackInfoTask(activity);
		Audio60910.clearTrackInfoItem(activity);
		activity.dismissDialog(3);
		activity.showDialog(2);
	}

	@Override
	public void onTrackInfoError() {
		Audio60910.clearTrackInfoTask(activity);
		Audio60910.clearTrackInfoItem(activity);
		new InfoErrorRunnable(activity, item).run();
	}
}
