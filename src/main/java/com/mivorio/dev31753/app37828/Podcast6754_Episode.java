/*
 * Binds the shared episode page to Podcast6754_PlaylistManager, whose static slot supplies the
 * playlist and whose load intent refills it.
 */
package com.mivorio.dev31753.app37828;

import android.content.Intent;

/**
 * Podcast6754's episode page.
 */
public class Podcast6754_Episode extends PodcastEpisode {

	@Override
	protected Playlist getPlaylist() {
		return Podcast6754_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected Intent createLoadIntent(String filename) {
		return Podcast6754_PlaylistManager.createLoadIntent(this, filename);
	}
}
