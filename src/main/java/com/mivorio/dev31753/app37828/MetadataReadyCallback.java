/*
 * Fills the podcast screen's track-info fields once metadata for an item has loaded, then swaps
 * dialog 3 for dialog 2 and logs an analytics event. Title and description always come from the
 * item, while artist, album and year come from the metadata.
 */
package com.mivorio.dev31753.app37828;

final class MetadataReadyCallback implements MetadataCallback {
    MetadataReadyCallback(Podcast9094 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
        this.podcast.removeDialog(3);
        this.podcast.activeInfoTask = null;
        this.podcast.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with empty artist, album and year instead of
        // values.
        if (mediaMetadata != null) {
            this.podcast.trackInfoArtist = mediaMetadata.artist;
            this.podcast.trackInfoAlbum = mediaMetadata.album;
            this.podcast.trackInfoYear = mediaMetadata.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.pendingTrack = null;
        this.podcast.showDialog(2);
        Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
    }

    final Podcast9094 podcast;
    private final AudioItem item;
}
