package com.garvalix.tajwidmp3;

/**
 * Fills Audio60410's info fields from what a live stream's server tells (RemoteInfoTask): the
 * stream title, else the entry's own title, and the Shoutcast part; the rest comes from the
 * playlist entry. Then dialog 3 (progress) gives way to dialog 2 (the info); a failure closes
 * dialog 3 and is reported.
 */
public class RemoteInfoCallback implements TrackInfoTask.Callback {
	final Audio60410 activity;
	final AudioItem item;

	public RemoteInfoCallback(Audio60410 activity, AudioItem item) {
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
		activity.trackInfoScrollY     = 0;
		activity.showingTrackInfo     = true;
		activity.trackInfoTask        = null;
		activity.pendingTrackInfoItem = null;
		activity.dismissDialog(3);
		activity.showDialog(2);
	}

	@Override
	public void onTrackInfoError() {
		activity.trackInfoTask        = null;
		activity.pendingTrackInfoItem = null;
		new ShowInfoErrorRunnable(activity, item).run();
	}
}
