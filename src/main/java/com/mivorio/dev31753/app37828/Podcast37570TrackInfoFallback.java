/*
 * Shows the track-info dialog for an item using only its own title and description, with artist,
 * album, year and stream fields blanked, after clearing the current task and pending item; the
 * analytics event labels this path an AssetFileDescriptor error.
 */
package com.mivorio.dev31753.app37828;

final class Podcast37570TrackInfoFallback implements Runnable {
	private final AudioItem item;
	private final Podcast37570 podcast;

	Podcast37570TrackInfoFallback(Podcast37570 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast37570.DLG_GETTING_TRACK_INFO);
		podcast.currentTrackTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast37570.DLG_TRACK_INFO);
		Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
