/*
 * Binds the shared episode page to Podcast5527_PlaylistManager, whose static slot supplies the
 * playlist and whose load intent refills it.
 */
package com.mivorio.dev31753.app37828;

import android.content.Intent;

/**
 * Podcast5527's episode page.
 */
public class Podcast5527_Episode extends PodcastEpisode {

	@Override
	protected Playlist getPlaylist() {
		return Podcast5527_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected Intent createLoadIntent(String filename) {
		return Podcast5527_PlaylistManager.createLoadIntent(this, filename);
	}
}
