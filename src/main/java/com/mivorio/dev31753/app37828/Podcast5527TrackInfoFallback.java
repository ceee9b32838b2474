/*
 * Opens the track-info dialog using only the item's own title and description. It closes the
 * progress dialog, clears the pending task and item, blanks the other fields, resets the scroll
 * and logs the fallback.
 */
package com.mivorio.dev31753.app37828;

final class Podcast5527TrackInfoFallback implements Runnable {

    final Podcast5527 outer;

    final AudioItem item;

    Podcast5527TrackInfoFallback(Podcast5527 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Podcast5527.DIALOG_TRACK_INFO_PROGRESS);
        // Both the task and the item are cleared first, so nothing pending stays tied to this
        // lookup once the dialog opens.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Podcast5527.DIALOG_SHOW_TRACK_INFO);
        Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
