package com.mivorio.dev31753.app37828;

/**
 * A SHOUTcast server's stream status, the seven values of its 7.html page in their order:
 * current listeners, stream status (0 = offline), peak, max and unique listeners, bitrate, song
 * title.
 */
public class AudioItemResult {

	/**
	 * Only this instance is the empty result; another result built with the same zeros is not.
	 */
	private static final AudioItemResult EMPTY = new AudioItemResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** The stream status: 0 when the server has no source. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	public AudioItemResult(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is stored as "", so getDescription never returns null.
		this.songTitle = songTitle == null ? "" : songTitle;
	}

	/** The shared result for a stream whose status could not be had; compared by identity. */
	public static AudioItemResult emptyMetadata() {
		return EMPTY;
	}
	public static AudioItemResult empty() { return emptyMetadata(); }

	/** The song playing now, never null. */
	public String getDescription() {
		return songTitle;
	}
	public String getSongTitle() { return getDescription(); }
}
