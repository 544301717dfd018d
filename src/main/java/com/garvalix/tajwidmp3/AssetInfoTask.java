/*
 * A TrackInfoTask that fills the inherited title, artist, album and year from an asset's tags in
 * doInBackground and returns whether that worked. The callback goes unchanged to the superclass
 * constructor. Both the retriever and the descriptor are released in finally, whatever the
 * outcome, so a descriptor serves one run only.
 */
package com.garvalix.tajwidmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through the descriptor the screen opened with
 * getAssets().openFd(folder + "/" + file), and closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected Boolean doInBackground(AssetFileDescriptor... params) {
		final AssetFileDescriptor fd = params[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset is a slice of the package file: the offset and length select it.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			// extractMetadata gives null for a tag the file lacks, so a true result can still
			// leave any of these four null.
			title  = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			album  = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			year   = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return true;
		}
		catch (RuntimeException e) {
			// setDataSource throws for data it cannot read.
			Log.w("AssetInfoTask", "Unable to read the asset's tags", e);
			return false;
		}
		finally {
			try {
				retriever.release();
				fd.close();
			}
			catch (IOException e) {
				Log.w("AssetInfoTask", "Unable to close the asset", e);
			}
		}
	}
}
