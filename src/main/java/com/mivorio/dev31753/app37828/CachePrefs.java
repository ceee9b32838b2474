package com.mivorio.dev31753.app37828;

import android.preference.PreferenceManager;

/**
 * The download cache's switches, read from the default preferences; each is on unless set off.
 */
public final class CachePrefs {

	private CachePrefs() {
	}

	private static boolean get(String key) {
		// Default true: a key never written reads as on. Read afresh on each call, so a change
		// takes effect at the next check.
		return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getContext()).getBoolean(key, true);
	}

	/** Episodes may be downloaded into the cache. */
	public static boolean isCacheEnabled() {
		return get("CACHE_ENABLED");
	}

	/** A cached file counts as available only while it is still there. */
	public static boolean isFileCheckEnabled() {
		return get("CHECK_CACHED_FILES");
	}

	/** Downloads left queued (the process ended, say) are started again. */
	public static boolean isAutoDownload() {
		return get("AUTO_DOWNLOAD");
	}
}
