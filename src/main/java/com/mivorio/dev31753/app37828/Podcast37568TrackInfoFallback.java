/*
 * Shows the track-info dialog with only the item's title and description. It closes the progress
 * dialog, clears the current task and pending item, blanks the artist, album, year and shoutcast
 * fields, and resets scrolling to the top. The analytics event marks this as the error path.
 */
package com.mivorio.dev31753.app37828;

final class Podcast37568TrackInfoFallback implements Runnable {
	final Podcast37568 podcast;
	final AudioItem item;

	Podcast37568TrackInfoFallback(Podcast37568 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast37568.DLG_GETTING_TRACK_INFO);
		podcast.currentTrackTask = null;
		// Unlike the metadata path, the pending item is cleared before the fields are set.
		podcast.pendingTrackItem = null;
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast37568.DLG_TRACK_INFO);
		Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
