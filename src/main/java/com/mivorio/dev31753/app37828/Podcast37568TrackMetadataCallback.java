/*
 * Fills the Podcast37568 track-info fields for one AudioItem and then shows the track-info dialog.
 * Title and description come from the item, and artist, album and year come from the metadata. It
 * closes the progress dialog, clears the current task and pending item, resets scrolling, and logs
 * which path supplied the data.
 */
package com.mivorio.dev31753.app37828;

final class Podcast37568TrackMetadataCallback implements MetadataCallback {
	final Podcast37568 podcast;
	final AudioItem item;

	Podcast37568TrackMetadataCallback(Podcast37568 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
		podcast.removeDialog(Podcast37568.DLG_GETTING_TRACK_INFO);
		podcast.currentTrackTask = null;
		podcast.trackTitle = item.title;

		// With null metadata, those fields are set to empty strings, so values from an earlier
		// track are not left behind.
		if (mediaMetadata != null) {
			podcast.trackArtist = mediaMetadata.artist;
			podcast.trackAlbum = mediaMetadata.album;
			podcast.trackYear = mediaMetadata.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}

		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingTrackItem = null;
		podcast.showDialog(Podcast37568.DLG_TRACK_INFO);
		Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
