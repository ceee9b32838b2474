/*
 * Fallback for when a track's tags could not be read. It dismisses the progress dialog, clears the
 * load task and the pending item, fills the track-info fields with the item's title and
 * description and blank tags, then shows the track-info dialog and logs the error case.
 */
package com.mivorio.dev31753.app37828;

final class AssetErrorRunnable implements Runnable {
	final AudioItem item;
	final Podcast37569 podcast;
	AssetErrorRunnable(Podcast37569 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast37569.DIALOG_GETTING_TRACK_INFO);
		podcast.currentLoadTask = null;
		// This clearing comes before the fields are set here, unlike in AssetCallback.
		podcast.pendingAudioItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Resets the stored scroll offset to 0 for the newly shown track.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast37569.DIALOG_TRACK_INFO);
		Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
