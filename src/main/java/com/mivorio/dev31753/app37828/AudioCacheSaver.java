package com.mivorio.dev31753.app37828;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in app
 * storage, in the foreground, and reports SAVED or ERROR by local broadcast.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.mivorio.dev31753.app37828.AudioCacheSaver";
	private static final String EXTRA_FILENAME = "com.mivorio.dev31753.app37828.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification of the cache's foreground writers, on AudioCacheService's channel. */
	static Notification notification(Context context) {
		// The channel id must be the one AudioCacheService creates, or the notification cannot
		// show.
		return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.status_saving))
				.setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setShowWhen(false).build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it enters the foreground at once.
		startForeground(R.id.audio_cache_notification, notification(this));
		// The superclass queues the intent for onHandleIntent on its worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		// With no map registered nothing is written, so the file keeps its last contents.
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				Log.w("AudioCacheSaver", filename, e);
			}
		}
		Intent broadcast = new Intent(PREFIX + ".broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// The notification is removed after each intent; a later queued intent has already
		// re-entered the foreground in onStartCommand.
		stopForeground(true);
	}
}
