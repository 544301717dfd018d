/*
 * Saves the audio cache on the IntentService worker thread: the map's writeToParcel output is
 * marshalled to bytes and written in one piece to a private app file, and the answer starts as
 * ERROR and becomes SAVED only after the stream closes without an exception.
 */
package com.garvalix.tajwidmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the file FILENAME in the app's files, off the main thread, and
 * answers SAVED or ERROR with that FILENAME. The file holds the map's Parcel bytes, which
 * AudioCacheLoader reads back.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.garvalix.tajwidmp3.extra.AUDIO_CACHE");
		String result = "com.garvalix.tajwidmp3.AudioCacheSaver.broadcast.ERROR";
		// A missing map skips the write and answers ERROR.
		if (map != null) {
			Parcel parcel = Parcel.obtain();
			try {
				map.writeToParcel(parcel, 0);
				// MODE_PRIVATE replaces any earlier content, so a smaller map leaves no old bytes
				// behind.
				FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(parcel.marshall());
				} finally {
					out.close();
				}
				result = "com.garvalix.tajwidmp3.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				parcel.recycle();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvalix.tajwidmp3.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
