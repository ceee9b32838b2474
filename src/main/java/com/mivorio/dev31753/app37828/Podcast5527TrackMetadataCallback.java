/*
 * Fills Podcast5527's track-info fields when media metadata arrives, then shows the track-info
 * dialog and logs that the info came from MediaMetadata. Title and description always come from
 * the item, while artist, album and year come from the metadata.
 */
package com.mivorio.dev31753.app37828;

final class Podcast5527TrackMetadataCallback implements MetadataCallback {

    final Podcast5527 outer;

    final AudioItem item;

    Podcast5527TrackMetadataCallback(Podcast5527 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        outer.removeDialog(Podcast5527.DIALOG_TRACK_INFO_PROGRESS);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null metadata still opens the dialog, with artist, album and year blanked just as on
        // the fallback path.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This path never supplies shoutcast text.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Cleared after showingTrackInfo is set, while the fallback path clears it before setting
        // the flag.
        outer.trackInfoItem = null;
        outer.showDialog(Podcast5527.DIALOG_SHOW_TRACK_INFO);
        Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
