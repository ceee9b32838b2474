/*
 * Binds the shared episode page to Podcast37568_PlaylistManager, whose static slot supplies the
 * playlist and whose load intent refills it.
 */
package com.mivorio.dev31753.app37828;

import android.content.Intent;

/**
 * Podcast37568's episode page.
 */
public class Podcast37568_Episode extends PodcastEpisode {

	@Override
	protected Playlist getPlaylist() {
		return Podcast37568_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected Intent createLoadIntent(String filename) {
		return Podcast37568_PlaylistManager.createLoadIntent(this, filename);
	}
}
