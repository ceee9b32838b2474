package com.mivorio.dev31753.app37828;

/**
 * Fills the track info fields from the metadata, or with empty strings when there is none, then
 * shows the track info dialog.
 */
final class AssetCallback implements MetadataCallback {
	final AudioItem item;
	final Podcast37569 podcast;
	AssetCallback(Podcast37569 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
		// The progress dialog is dismissed before the track info dialog is shown.
		podcast.removeDialog(Podcast37569.DIALOG_GETTING_TRACK_INFO);
		podcast.currentLoadTask = null;
		podcast.trackInfoTitle = item.title;
		if (metadata != null) {
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingAudioItem = null;
		podcast.showDialog(Podcast37569.DIALOG_TRACK_INFO);
		Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
