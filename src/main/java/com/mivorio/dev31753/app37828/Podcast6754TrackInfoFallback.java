/*
 * Shows basic track info for an item without reading its metadata: it removes dialog 3, clears the
 * current task and pending item, fills title and description from the item, blanks the other
 * fields, resets the scroll position and shows dialog 2.
 */
package com.mivorio.dev31753.app37828;

final class Podcast6754TrackInfoFallback
    implements Runnable
{

    final Podcast6754 podcast;
    final AudioItem item;

    Podcast6754TrackInfoFallback(Podcast6754 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.currentTask = null;
        // Unlike the metadata path, the pending item is cleared here before the fields are set.
        podcast.pendingItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        // The last label marks this path in the logged events, apart from the metadata path's
        // label.
        Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
