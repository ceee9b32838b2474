/*
 * Shows track info for an item whose metadata could not be read. It removes dialog 3, clears the
 * active task and pending track, keeps only the item's title and description, blanks artist,
 * album, year and the Shoutcast field, resets the scroll, shows dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev31753.app37828;

final class TrackInfoErrorTask implements Runnable {
    TrackInfoErrorTask(Podcast9094 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.activeInfoTask = null;
        this.podcast.pendingTrack = null;
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Podcast9094 podcast;
    private final AudioItem item;
}
