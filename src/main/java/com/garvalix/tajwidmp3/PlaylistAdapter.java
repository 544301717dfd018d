/*
 * Reads the playlist live in every call instead of copying its tracks, so each redraw shows the
 * playlist's current size and current index. A row's position, its item's playlist index and its
 * item id are the same number.
 */
package com.garvalix.tajwidmp3;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks, from the screen's row layout: title, description, and the playing
 * marker on the playlist's current index. Screens redraw the rows with notifyDataSetChanged when
 * the player's state changes, so the marker follows the player.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final Activity activity;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Activity activity, Playlist playlist, int rowLayout) {
		this.activity  = activity;
		this.playlist  = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist gives zero rows, so the list never asks getView for a row.
		return (playlist != null) ? playlist.size() : 0;
	}

	/**
	 * The AudioItem at this playlist index.
	 */
	@Override
	public Object getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a track's id changes when tracks are inserted or removed
		// before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// Only a row with no recycled view is inflated. The parent supplies layout parameters,
			// and false keeps the new row unattached, as the adapter contract needs.
			row = activity.getLayoutInflater().inflate(rowLayout, parent, false);
		}
		// getView is called only for positions below getCount, so here the playlist is non-null
		// and the item exists.
		AudioItem item = playlist.getItem(position);
		String title = item.getTitle();
		// A track without a title shows its URI.
		((TextView)row.findViewById(R.id.row_title)).setText(((title != null) && (title.length() > 0)) ? title : item.getUri());
		((TextView)row.findViewById(R.id.row_description)).setText(item.getDescription());
		// INVISIBLE keeps the marker's space in the layout, so the row text does not shift when
		// the current track changes.
		row.findViewById(R.id.row_playing).setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
