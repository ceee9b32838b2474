package com.mivorio.dev31753.app37828;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. So far only what the playlist managers need; playback comes with the
 * playback issue.
 */
public class AudioService extends Service {

	/** Stored by name (playerState), so the constants keep their names. */
	public enum PlayerState { Playing, Preparing, Paused, Stopped }

	/** A manager loaded a fresh playlist (called on its worker thread). Nothing plays yet. */
	public static void onPlaylistLoaded(Playlist playlist) {
	}

	/** A manager expanded this folder playlist (called on its worker thread). Nothing plays yet. */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
