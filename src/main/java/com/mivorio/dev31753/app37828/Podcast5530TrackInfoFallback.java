/*
 * Runnable that shows the track info dialog using only the AudioItem's title and description. It
 * blanks artist, album, year and the shoutcast field, resets the scroll position, clears the
 * pending task and item, and logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev31753.app37828;

final class Podcast5530TrackInfoFallback
  implements Runnable
{

  Podcast5530TrackInfoFallback(Podcast5530 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(Podcast5530.DIALOG_PROGRESS);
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
    podcast.showDialog(Podcast5530.DIALOG_SHOW_TRACK_INFO);
    Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  final Podcast5530 podcast;
  final AudioItem audioItem;
}
