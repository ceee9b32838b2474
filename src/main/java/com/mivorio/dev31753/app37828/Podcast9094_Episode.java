/*
 * Binds the shared episode page to Podcast9094_PlaylistManager, whose static slot supplies the
 * playlist and whose load intent refills it.
 */
package com.mivorio.dev31753.app37828;

import android.content.Intent;

/**
 * Podcast9094's episode page.
 */
public class Podcast9094_Episode extends PodcastEpisode {

	@Override
	protected Playlist getPlaylist() {
		return Podcast9094_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected Intent createLoadIntent(String filename) {
		return Podcast9094_PlaylistManager.createLoadIntent(this, filename);
	}
}
