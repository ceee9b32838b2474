package com.mivorio.dev31753.app37828;

final class Podcast5530TrackInfoFallback
  implements Runnable
{

  Podcast5530TrackInfoFallback(Podcast5530 podcast5530, AudioItem audioitem)
  {
    podcast = podcast5530;
    audioItem = audioitem;
  }

  /**
   * This is the fallback when reading metadata fails: it shows the track info with only the title
   * and description filled in.
   */
  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    podcast.trackInfoTask = null;
    podcast.pendingTrackItem = null;
    podcast.trackInfoTitle = audioItem.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = audioItem.description;
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
    Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  final Podcast5530 podcast;
  final AudioItem audioItem;
}
