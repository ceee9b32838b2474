package com.mivorio.dev31753.app37828;

/**
 * What the episode lists read of the download cache (AudioCacheService answers it).
 */
public interface CacheSnapshot {

	/** Told each time an entry's state is set. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	/** The state of the entry for key, NONE when there is none. */
	CacheItem.CacheState getState(String key);

	/** Where playback of key resumes, in ms; -1 when not known. */
	int getProgress(String key);
}
