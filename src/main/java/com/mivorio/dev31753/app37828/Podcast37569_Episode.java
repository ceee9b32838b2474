/*
 * Binds the shared episode page to Podcast37569_PlaylistManager, whose getLoadedPlaylist result is
 * the playlist and whose load intent refills it.
 */
package com.mivorio.dev31753.app37828;

import android.content.Intent;

/**
 * Podcast37569's episode page.
 */
public class Podcast37569_Episode extends PodcastEpisode {

	@Override
	protected Playlist getPlaylist() {
		return Podcast37569_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	protected Intent createLoadIntent(String filename) {
		return Podcast37569_PlaylistManager.createLoadIntent(this, filename);
	}
}
