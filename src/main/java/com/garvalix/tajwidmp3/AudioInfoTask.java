/*
 * A TrackInfoTask for a path or an http(s) URL: doInBackground points a MediaMetadataRetriever at
 * the first parameter, fills the inherited title, artist, album and year and returns true, or logs
 * the URI and returns false on failure. The retriever is released in every case.
 */
package com.garvalix.tajwidmp3;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is neither a bundled asset nor a live stream: a file path or an
 * http(s) URL.
 */
public class AudioInfoTask extends TrackInfoTask<String> {

	public AudioInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		final String uri = params[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// setDataSource(String) takes local paths only; URLs go with (empty) request headers.
			if (uri.startsWith("http:") || uri.startsWith("https:")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else {
				retriever.setDataSource(uri);
			}
			// Tags the file lacks come back null, even on a true result.
			title  = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			album  = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			year   = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return true;
		}
		catch (RuntimeException e) {
			Log.w("AudioInfoTask", "Unable to read the tags of " + uri, e);
			return false;
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException e) {
				Log.w("AudioInfoTask", "Unable to release the retriever", e);
			}
		}
	}
}
