/*
 * Loads the saved audio cache on the IntentService worker thread: readMap copies the whole private
 * file into memory, unmarshalls the bytes into a Parcel and rebuilds the map with
 * AudioCacheMap.CREATOR, so the file layout must match AudioCacheMap.writeToParcel. onHandleIntent
 * sends exactly one broadcast per intent, echoing the filename.
 */
package com.garvalix.tajwidmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the file FILENAME in the app's files, off the main
 * thread, and answers LOADED with the map in AUDIO_CACHE, or ERROR, each with that FILENAME. A
 * file that does not exist yet loads as a new, empty map, so the first load names the file that
 * later saves write.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	private AudioCacheMap readMap(String filename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FileInputStream in = openFileInput(filename);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
			// unmarshall leaves the read position at the end, so it is rewound before CREATOR
			// reads.
			parcel.setDataPosition(0);
			return AudioCacheMap.CREATOR.createFromParcel(parcel);
		} finally {
			// The pooled Parcel goes back even when CREATOR throws.
			parcel.recycle();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FILENAME");
		Intent broadcast = new Intent("com.garvalix.tajwidmp3.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap map;
			try {
				map = readMap(filename);
			} catch (FileNotFoundException e) {
				// Only a missing file is caught here; other IOExceptions reach the outer catch,
				// which switches the action to ERROR and sends no map.
				map = new AudioCacheMap();
			}
			broadcast.putExtra("com.garvalix.tajwidmp3.extra.AUDIO_CACHE", map);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast.setAction("com.garvalix.tajwidmp3.AudioCacheLoader.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvalix.tajwidmp3.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
