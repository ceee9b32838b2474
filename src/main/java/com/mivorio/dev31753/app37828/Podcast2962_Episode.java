/*
 * Episode page for Podcast2962 that reads its playlist from Podcast2962_PlaylistManager's current
 * playlist and asks that manager to build load intents for a filename.
 */
package com.mivorio.dev31753.app37828;

import android.content.Intent;

/**
 * Podcast2962's episode page.
 */
public class Podcast2962_Episode extends PodcastEpisode {

	@Override
	protected Playlist getPlaylist() {
		return Podcast2962_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected Intent createLoadIntent(String filename) {
		return Podcast2962_PlaylistManager.createLoadIntent(this, filename);
	}
}
