/*
 * IntentService runs requests one at a time on its worker thread. onHandleIntent reads the extras,
 * copyTrack writes the file, addToMediaStore registers it, and the default is set only when the
 * store returns a URI. The result action starts as the error and is replaced only after full
 * success, so a failed copy and a refused insert both report ERROR.
 */
package com.garvalix.tajwidmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification or alarm sound. The screens start it with the
 * AUDIO_ITEM, its playlist's AUDIO_FOLDER and the RINGTONE_TYPE (a RingtoneManager type) once
 * they have checked external storage, live streams and telephony. The track is copied to the
 * public Ringtones, Notifications or Alarms folder, added to the MediaStore as that kind of
 * sound and made the default of its type; RINGTONE_SET or ERROR is broadcast.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra("com.garvalix.tajwidmp3.SetRingtoneService.AUDIO_ITEM");
		final String folder  = intent.getStringExtra("com.garvalix.tajwidmp3.SetRingtoneService.AUDIO_FOLDER");
		// A missing type extra falls back to the phone ringtone.
		final int type       = intent.getIntExtra("com.garvalix.tajwidmp3.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "com.garvalix.tajwidmp3.SetRingtoneService.ERROR";
		try {
			final File file = copyTrack(item, folder, type);
			final Uri uri = addToMediaStore(file, item.getTitle(), type);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "com.garvalix.tajwidmp3.SetRingtoneService.RINGTONE_SET";
			}
		}
		catch (IOException e) {
			// An IOException from opening or copying skips the store and default steps; the
			// broadcast below still goes out with the error action.
			Log.w("SetRingtoneService", "Unable to copy " + item.getUri(), e);
		}
		final Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * Copies a bundled asset (folder + "/" + file) or a downloadable track to the public folder of
	 * the sound type, under the track's file name.
	 */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		final String uri = item.getUri();
		final String directory;
		// Any type other than notification or alarm, ringtone included, goes to the Ringtones
		// folder.
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			directory = Environment.DIRECTORY_RINGTONES;
		}
		final File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The result is not checked: an existing folder returns false, and a folder that cannot be
		// made makes the FileOutputStream below throw.
		dir.mkdirs();
		final File file = new File(dir, uri.substring(uri.lastIndexOf('/') + 1));
		// Assets are read under the playlist folder (folder q with uri t.mp3 opens q/t.mp3);
		// anything else is fetched from its URL.
		final InputStream in = item.isAsset() ? getAssets().open(folder + "/" + uri) : new URL(uri).openStream();
		try {
			// Opened after the input, so a source that cannot be opened leaves no empty file; an
			// existing file of the same name is truncated and overwritten.
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				// Copies in 8 KB chunks until read returns -1, and writes only count bytes, which
				// may be fewer than the buffer holds.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				// Because the output's try sits inside the input's, both streams are closed even
				// when the copy throws.
				out.close();
			}
		}
		finally {
			in.close();
		}
		return file;
	}

	/**
	 * Adds the copy to the MediaStore flagged as the one kind of sound, replacing an entry made
	 * for the same file before. Returns the new entry's URI, null if it was not added.
	 */
	private Uri addToMediaStore(File file, String title, int type) {
		final String path = file.getAbsolutePath();
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		// The type is guessed from the extension of the copy's file name.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		// For the three known types exactly one of these flags is true, and IS_MUSIC false keeps
		// the entry out of music listings.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// Deleting by path first means setting the same track twice leaves one entry for the file
		// instead of two.
		getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		// A null result means the provider refused the row, and onHandleIntent then reports the
		// error.
		return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}
}
