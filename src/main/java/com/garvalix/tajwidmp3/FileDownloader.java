/*
 * Fetches a URL into a local file on IntentService's single worker thread and reports each step as
 * a broadcast that echoes FROM_URI. Download intents queue up and run one by one through
 * onHandleIntent into download, which owns the connection and the output file. Cancelling works
 * through two volatile fields shared between threads. onStartCommand, on the main thread, sets
 * cancelled only when a CANCEL names the URI that download is working on, and the copy loop checks
 * the flag before each read.
 */
package com.garvalix.tajwidmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one intent at a time on the worker thread.
 * Each outcome is a broadcast that FileDownloaderReceiver reads: DOWNLOADING once the response is
 * accepted, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). A CANCEL intent is handled
 * in onStartCommand, so it reaches the running download instead of waiting behind it.
 */
public class FileDownloader extends IntentService {
	// URI of the running download and whether CANCEL asked for it; the worker reads both.
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		// The name labels the worker thread.
		super("FileDownloader");
	}

	/**
	 * Every broadcast has the default category and echoes FROM_URI.
	 */
	private void broadcast(Intent intent, String fromUri) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvalix.tajwidmp3.extra.FROM_URI", fromUri);
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent("com.garvalix.tajwidmp3.FileDownloader.broadcast.DOWNLOADED");
		intent.putExtra("com.garvalix.tajwidmp3.extra.TO_PATH", toPath);
		intent.putExtra("com.garvalix.tajwidmp3.extra.AUTOPLAY", autoplay);
		broadcast(intent, fromUri);
	}

	private void broadcastError(String fromUri, String errorMessage) {
		Intent intent = new Intent("com.garvalix.tajwidmp3.FileDownloader.broadcast.ERROR");
		intent.putExtra("com.garvalix.tajwidmp3.extra.ERROR_MESSAGE", errorMessage);
		broadcast(intent, fromUri);
	}

	/**
	 * The download itself. An existing file is kept when OVERWRITE is false and reported as
	 * downloaded. A response other than 200, or one whose type (without parameters, so
	 * "text/html; charset=UTF-8" counts as "text/html") is in UNACCEPTABLE_MIME_TYPES, is an
	 * error before any file is written. A cancelled or failed transfer removes the partial file.
	 */
	private void download(Intent intent) {
		final String fromUri = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.garvalix.tajwidmp3.extra.TO_PATH");
		final boolean autoplay = intent.getBooleanExtra("com.garvalix.tajwidmp3.extra.AUTOPLAY", false);
		final File file = new File(toPath);
		// Example: OVERWRITE missing and the file present sends DOWNLOADED at once, with no
		// request and no DOWNLOADING broadcast.
		if (!intent.getBooleanExtra("com.garvalix.tajwidmp3.extra.OVERWRITE", false) && file.exists()) {
			broadcastDownloaded(fromUri, toPath, autoplay);
			return;
		}
		// cancelled is cleared before currentUri is set, so a CANCEL for this URI cannot be lost.
		cancelled = false;
		currentUri = fromUri;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String acceptHeader = intent.getStringExtra("com.garvalix.tajwidmp3.extra.ACCEPT_HEADER");
			if (acceptHeader != null) {
				// The Accept header is sent only when the intent supplies one.
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// getResponseCode sends the request and waits for the status line; an unreachable host
			// ends in the IOException handler.
			int responseCode = connection.getResponseCode();
			// Any code but 200, 206 or 204 included, is an error. An existing file at toPath is
			// left as it was.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				broadcastError(fromUri, "HTTP " + responseCode);
				return;
			}
			String mimeType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.garvalix.tajwidmp3.extra.UNACCEPTABLE_MIME_TYPES");
			// Without a Content-Type or without a list, any type is accepted. The list must hold
			// lower-case types, because only the response's type is lowered.
			if (mimeType != null && unacceptable != null) {
				mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptable.contains(mimeType)) {
					broadcastError(fromUri, "Unacceptable type " + mimeType);
					return;
				}
			}
			Intent downloading = new Intent("com.garvalix.tajwidmp3.FileDownloader.broadcast.DOWNLOADING");
			downloading.putExtra("com.garvalix.tajwidmp3.extra.TO_PATH", toPath);
			// DOWNLOADING goes out only after the status and type are accepted, so an ERROR for
			// either comes without it.
			broadcast(downloading, fromUri);
			InputStream in = connection.getInputStream();
			// FileOutputStream creates or truncates toPath. If the parent folder is missing it
			// throws, and the handler below reports the error.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Blocks of 8192 bytes; a cancel is noticed between blocks, so the block being
				// read when the cancel arrives is still written.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				// The streams are closed even when a read or write fails; the exception still
				// reaches the outer catch.
				out.close();
				in.close();
			}
			// A cancel that lands after the last block still counts: the finished file is deleted
			// and CANCELLED is reported.
			if (cancelled) {
				file.delete();
				broadcast(new Intent("com.garvalix.tajwidmp3.FileDownloader.broadcast.CANCELLED"), fromUri);
			} else {
				broadcastDownloaded(fromUri, toPath, autoplay);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// toPath is deleted whatever stage failed. ERROR carries the exception's toString as
			// its message.
			file.delete();
			broadcastError(fromUri, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared in every outcome, so a CANCEL that arrives between downloads finds no match
			// and is ignored.
			currentUri = null;
		}
	}

	/**
	 * Runs on the main thread before the intent is queued: CANCEL marks the running download of
	 * its FROM_URI as cancelled, and the transfer stops after the block it is reading.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.garvalix.tajwidmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.garvalix.tajwidmp3.extra.FROM_URI");
			// A CANCEL for a download still waiting in the queue does not match, and that download
			// runs later as usual.
			if (fromUri != null && fromUri.equals(currentUri)) {
				cancelled = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Download intents carry no action. The queued CANCEL intent was handled in onStartCommand
	 * and does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && intent.getAction() == null) {
			download(intent);
		}
	}
}
