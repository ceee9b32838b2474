package com.mivorio.dev31753.app37828;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED: KEY
 * downloaded at PATH in AUDIO_CACHE_FILENAME, its one action), in the foreground, and reports SAVED with the
 * download's autoplay extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.mivorio.dev31753.app37828.AudioCacheUpdater";
	private static final String EXTRA = "com.mivorio.dev31753.app37828.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it enters the foreground at once.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		// The broadcast starts as ERROR and becomes SAVED only once the save has succeeded.
		Intent broadcast = new Intent(PREFIX + ".broadcast.ERROR");
		try {
			// The map in memory is the newest copy of the file, if there is one.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// With no registered map, the file's contents are used, or an empty map when there is
			// no file yet.
			if (map == null) {
				map = new AudioCacheMap(null);
				if (getFileStreamPath(filename).exists())
					map.load(this, filename);
			}
			// Setting the file first deletes the entry's previous file, if it had a different one.
			map.setFilePath(key, path);
			map.setAvailable(key, true);
			// A registered map may have a status listener, which this call tells.
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, filename);
			broadcast.setAction(PREFIX + ".broadcast.SAVED");
			broadcast.putExtra(EXTRA + "PATH", path);
			broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			// The cast selects putExtra's Parcelable overload; a missing extra is passed on as
			// null.
			broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		} catch (IOException | IllegalArgumentException e) {
			Log.w("AudioCacheUpdater", filename, e);
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// KEY is on both results, so the receiver can tell which download it concerns.
		broadcast.putExtra(EXTRA + "KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
