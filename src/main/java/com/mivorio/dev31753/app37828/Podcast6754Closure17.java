package com.mivorio.dev31753.app37828;

/**
 * Fallback that shows track info with only the title and description, used on the
 * AssetFileDescriptor error path.
 */
final class Podcast6754Closure17
    implements Runnable
{

    final Podcast6754 podcast;
    final AudioItem item;

    Podcast6754Closure17(Podcast6754 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast6754.access$4700(podcast);
        // Unlike the metadata path, access$4900 runs here before the fields are set.
        Podcast6754.access$4900(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast6754.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
