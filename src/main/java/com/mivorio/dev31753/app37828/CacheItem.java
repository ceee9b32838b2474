package com.mivorio.dev31753.app37828;

/**
 * The cache's record of one episode, kept under its uri in an AudioCacheMap.
 */
public class CacheItem {

	/** Sent by name in the cache's STATUS_CHANGE broadcast. */
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING }

	/**
	 * Its ordinal indexes STATE_COLORS and R.array.episode_states in EpisodeListAdapter, so a
	 * state added to or moved in CacheState must be added or moved there too.
	 */
	public CacheState state = CacheState.NONE;
	/** The downloaded file is there and can be played. */
	public boolean available;
	/** The downloaded file: its name in the cache directory, or its full path when elsewhere. */
	public String fileName = "";
	/** Where playback is to resume, in ms; -1 when not known. */
	public int progress = -1;

	/** A record of nothing: no state, no file. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
