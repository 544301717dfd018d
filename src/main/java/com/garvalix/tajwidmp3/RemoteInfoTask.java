/*
 * Runs in the background with the stream URL as its only parameter and fills only the inherited
 * shoutcast and title fields, so artist, album and year stay null. It returns whether the server
 * answered HTTP 200, and onPostExecute chooses the callback method from that result.
 */
package com.garvalix.tajwidmp3;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server about the stream. Sent "Icy-MetaData: 1", a Shoutcast or Icecast
 * server answers with icy-* headers (name, genre, description, URL, bit rate), which become the
 * Shoutcast part, and puts a metadata block after every icy-metaint bytes of audio, whose
 * StreamTitle is the title of what plays now.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
	/**
	 * The array's order is the line order of the Shoutcast text; the bit rate is added after these
	 * lines because it needs a unit.
	 */
	private static final String[] ICY_HEADERS = {"icy-name", "icy-genre", "icy-description", "icy-url"};

	public RemoteInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			final HttpURLConnection connection = (HttpURLConnection)new URL(params[0]).openConnection();
			// Without this request header such servers send no icy-metaint and no metadata blocks.
			connection.setRequestProperty("Icy-MetaData", "1");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				// Starts empty, so append puts no newline before the first header that is present.
				String text = "";
				for (String header : ICY_HEADERS) {
					text = append(text, connection.getHeaderField(header));
				}
				final String bitRate = connection.getHeaderField("icy-br");
				if (bitRate != null) {
					text = append(text, bitRate + " kbps");
				}
				shoutcast = text;
				// The default 0 covers a missing or unparsable header and skips reading the body,
				// which leaves title null.
				final int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
				if (metaInt > 0) {
					// Audio bytes, then one length byte counting 16-byte units, then the block,
					// e.g. "StreamTitle='Artist - Song';StreamUrl='';" padded with zeros.
					final DataInputStream in = new DataInputStream(connection.getInputStream());
					in.readFully(new byte[metaInt]);
					// The length byte is unsigned, so a block holds at most 255 × 16 = 4080 bytes;
					// a zero byte gives an empty block and no title.
					final byte[] block = new byte[in.readUnsignedByte() * 16];
					in.readFully(block);
					final String metadata = new String(block, "UTF-8");
					final int start = metadata.indexOf("StreamTitle='");
					final int end   = metadata.indexOf("';", start);
					if ((start != -1) && (end != -1)) {
						// 13 is the length of StreamTitle=' so the title starts after the opening
						// quote; StreamTitle='A - B'; yields A - B.
						title = metadata.substring(start + 13, end);
					}
				}
			}
			finally {
				// Runs on every path, including the early return for a non-200 answer.
				connection.disconnect();
			}
			return true;
		}
		catch (IOException e) {
			// A stream that ends before the block arrives makes readFully throw EOFException,
			// which also lands here as a failed read.
			Log.w("RemoteInfoTask", "Unable to read the stream's information", e);
			return false;
		}
	}

	/** Adds a non-empty value to the text on a line of its own. */
	private static String append(String text, String value) {
		if ((value == null) || (value.length() == 0)) {
			return text;
		}
		// For example, append("Radio", "Talk") gives "Radio\nTalk" and append("", "Talk") gives
		// "Talk".
		return (text.length() > 0) ? text + "\n" + value : value;
	}
}
