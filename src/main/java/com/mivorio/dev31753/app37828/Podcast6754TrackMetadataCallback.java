/*
 * Fills the podcast's track info fields once metadata for an item has loaded, then removes dialog
 * 3 and shows dialog 2. Title and description come from the item; artist, album and year come from
 * the metadata, or stay empty when it is null, as in the fallback path.
 */
package com.mivorio.dev31753.app37828;

final class Podcast6754TrackMetadataCallback
    implements MetadataCallback
{

    final Podcast6754 podcast;
    final AudioItem item;

    Podcast6754TrackMetadataCallback(Podcast6754 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediameta)
    {
        podcast.removeDialog(3);
        podcast.currentTask = null;
        podcast.trackInfoTitle = item.title;
        if (mediameta != null)
        {
            podcast.trackInfoArtist = mediameta.artist;
            podcast.trackInfoAlbum = mediameta.album;
            podcast.trackInfoYear = mediameta.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before the dialog opens.
        podcast.pendingItem = null;
        podcast.showDialog(2);
        Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
