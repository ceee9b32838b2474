package com.mivorio.dev31753.app37828;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri, also the cache key), what it is (stream) and what the
 * screens show about it.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of entry in a podcast's track_types array. A feed is expanded into the episodes it
	 * lists and never becomes an item itself.
	 */
	public enum TrackType {
		/** An RSS 2.0 podcast feed; its items' enclosures become REMOTE items. */
		FEED,
		/** An audio file on a web server: streamed, or downloaded into the cache. */
		REMOTE,
		/** An audio file bundled in the app's assets, under the playlist's folder. */
		ASSET,
		/** A live stream: no file, so it cannot be downloaded. */
		LIVE;

		/** The type a resource names in lower case: "feed", "remote", "asset" or "live". */
		public static TrackType of(String name) {
			// " Feed" gives FEED. Locale.US keeps "live" from becoming a dotted capital İ in a
			// Turkish locale. An unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}

		public boolean isLive() {
			return this == LIVE;
		}
		public boolean isLiveStream() { return isLive(); }
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

	public final String uri;
	public final String title;
	public final String description;
	public final TrackType stream;
	public String artist;
	public String album;
	/** A date string that DateParser reads; for episodes the year of their date. */
	public String year;
	/** The episode's publication date as the feed gives it. */
	public String date;

	public AudioItem(String uri, String title, String description, TrackType stream) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.stream = stream;
	}

	/** The shared empty item, which no track matches. */
	public static AudioItem empty() {
		return EMPTY;
	}
	public static AudioItem emptyItem() { return empty(); }

	/** Whether a and b are the same track: the same object, or items for the same uri. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and an item do not.
		return a == b || (a != null && a.isSameAs(b));
	}
	public static boolean areSame(AudioItem a, AudioItem b) { return isSame(a, b); }

	/** Whether other is an item for the same track, that is the same uri. */
	public boolean isSameAs(AudioItem other) {
		// Only the uri is compared; title, type and tags are ignored.
		return other != null && uri.equals(other.uri);
	}
	public boolean matches(AudioItem other) { return isSameAs(other); }

	public boolean isAsset() {
		return stream == TrackType.ASSET;
	}

	/** A remote file, which can be downloaded into the cache. */
	public boolean isDownloadable() {
		return stream == TrackType.REMOTE;
	}
	public boolean isRemote() { return isDownloadable(); }
	public boolean isStreamable() { return isDownloadable(); }

	/** Already on the device (an asset or a file path), so there is nothing to download. */
	public boolean isLocal() {
		return isAsset() || !uri.contains("://") || uri.startsWith("file:");
	}
	public boolean isLocalFile() { return isLocal(); }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the reads in CREATOR.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// stream must be non-null; it is written by name and read back with valueOf.
		out.writeString(stream.name());
		// artist, album, year and date may be null; writeString and readString carry null.
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(date);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.date = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
