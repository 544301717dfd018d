/*
 * A track's fixed identity (URI, title, description, source type) plus metadata fields that
 * package code fills in after construction. The source type alone decides isAsset, isCacheable and
 * hasPublicUri, and isSameTrack compares identity without the description or metadata.
 * writeToParcel and CREATOR share one order of ten strings, metadata included, so the metadata
 * survives a saved state or an intent.
 */
package com.garvalix.tajwidmp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, so a screen keeps it in its saved state and hands it to
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable {
	// File name under the playlist folder for an asset, else the http(s) URL; may be null or empty.
	private final String uri;
	private final String title;
	private final String description;
	// Never null.
	private final AudioSourceType sourceType;
	// Metadata, null when unknown.
	String artist;
	String album;
	String year;
	String language;
	String speaker;
	String book;

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the first three reads match uri,
			// title and description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					AudioSourceType.valueOf(in.readString()));
			item.artist   = in.readString();
			item.album    = in.readString();
			item.year     = in.readString();
			item.language = in.readString();
			item.speaker  = in.readString();
			item.book     = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/**
	 * sourceType must not be null, since writeToParcel calls name() on it.
	 */
	public AudioItem(String uri, String title, String description, AudioSourceType sourceType) {
		this.uri         = uri;
		this.title       = title;
		this.description = description;
		this.sourceType  = sourceType;
	}

	/**
	 * Same track: the same source type, URI and title. False when either is null.
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// TextUtils.equals treats two nulls as equal, so two REMOTE items with null URI and null
		// title count as the same track.
		return (a != null) && (b != null) && (a.sourceType == b.sourceType)
				&& TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public AudioSourceType getSourceType() {
		return sourceType;
	}

	// A bundled file, opened as folder + "/" + uri.
	public boolean isAsset() {
		return sourceType == AudioSourceType.ASSET;
	}

	// Only remote files are downloaded into the cache; live streams and assets never are.
	public boolean isCacheable() {
		return sourceType == AudioSourceType.REMOTE;
	}

	// Remote files and streams have a URL worth adding to shared text; an asset's name is not.
	public boolean hasPublicUri() {
		return (sourceType == AudioSourceType.REMOTE) || (sourceType == AudioSourceType.STREAM);
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	public String getLanguage() {
		return language;
	}

	public String getSpeaker() {
		return speaker;
	}

	public String getBook() {
		return book;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(sourceType.name());
		// Null metadata is written as a null string and readString gives null back.
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(language);
		out.writeString(speaker);
		out.writeString(book);
	}
}
