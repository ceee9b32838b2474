/*
 * Binds the shared episode page to Podcast5530_PlaylistManager, whose static slot supplies the
 * playlist and whose load intent refills it.
 */
package com.mivorio.dev31753.app37828;

import android.content.Intent;

/**
 * Podcast5530's episode page.
 */
public class Podcast5530_Episode extends PodcastEpisode {

	@Override
	protected Playlist getPlaylist() {
		return Podcast5530_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected Intent createLoadIntent(String filename) {
		return Podcast5530_PlaylistManager.createLoadIntent(this, filename);
	}
}
