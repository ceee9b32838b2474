/*
 * Fills the Podcast37570 track-info fields from loaded metadata plus the item's own title and
 * description, clears the current task and pending item, then swaps the progress dialog for the
 * track-info dialog and logs the event.
 */
package com.mivorio.dev31753.app37828;

final class Podcast37570TrackMetadataCallback implements MetadataCallback {
	private final AudioItem item;
	private final Podcast37570 podcast;

	Podcast37570TrackMetadataCallback(Podcast37570 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
		podcast.removeDialog(Podcast37570.DLG_GETTING_TRACK_INFO);
		podcast.currentTrackTask = null;
		podcast.trackInfoTitle = item.title;
		// A null metadata result still shows the dialog, with artist, album and year left blank.
		if (metadata != null) {
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingTrackItem = null;
		podcast.showDialog(Podcast37570.DLG_TRACK_INFO);
		Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
