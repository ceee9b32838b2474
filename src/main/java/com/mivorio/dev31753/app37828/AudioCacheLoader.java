package com.mivorio.dev31753.app37828;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the cache map file FILENAME from app storage and registers the map with
 * AudioCacheService under that name before it reports LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * MERGE_AND_DELETE is handed back with the result.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.mivorio.dev31753.app37828.AudioCacheLoader";
	private static final String EXTRA = "com.mivorio.dev31753.app37828.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "FILE_NOT_FOUND";
		if (getFileStreamPath(filename).exists()) {
			try {
				// No delete listener is needed because loading never deletes files.
				AudioCacheMap map = new AudioCacheMap(null);
				map.load(this, filename);
				// The receiver of LOADED takes the map from the registry.
				AudioCacheService.registerCacheMap(filename, map);
				result = "LOADED";
			} catch (IOException | IllegalArgumentException e) {
				Log.w("AudioCacheLoader", filename, e);
				result = "ERROR";
			}
		}
		// The result is part of the action, so each receiver filters on LOADED, FILE_NOT_FOUND or
		// ERROR.
		Intent broadcast = new Intent(PREFIX + ".broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		// The flag is passed on untouched; the receiver decides whether to merge.
		broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
