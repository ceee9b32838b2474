package com.mivorio.dev31753.app37828;

/**
 * The tags of an audio file or asset that the track info shows.
 */
public class MediaMetadata {
	public final String artist;
	public final String album;
	public final String year;

	/**
	 * All fields are final; other tags need a new object.
	 */
	public MediaMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
