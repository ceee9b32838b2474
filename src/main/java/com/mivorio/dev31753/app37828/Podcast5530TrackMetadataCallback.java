/*
 * MetadataCallback for one audio item: when metadata arrives, it closes the progress dialog, fills
 * Podcast5530's artist, album and year from the metadata, takes title and description from the
 * AudioItem, resets scroll and pending state, shows the track info dialog and logs an analytics
 * event.
 */
package com.mivorio.dev31753.app37828;

final class Podcast5530TrackMetadataCallback
  implements MetadataCallback
{

  Podcast5530TrackMetadataCallback(Podcast5530 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void onMetadataLoaded(MediaMetadata metadata)
  {
    podcast.removeDialog(Podcast5530.DIALOG_PROGRESS);
    podcast.trackInfoTask = null;
    podcast.trackInfoTitle = audioItem.title;
    // A null result leaves empty strings, the same values Podcast5530TrackInfoFallback sets.
    if (metadata != null)
    {
      podcast.trackInfoArtist = metadata.artist;
      podcast.trackInfoAlbum = metadata.album;
      podcast.trackInfoYear = metadata.year;
    } else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = audioItem.description;
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.pendingTrackItem = null;
    podcast.showDialog(Podcast5530.DIALOG_SHOW_TRACK_INFO);
    Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
  }

  final Podcast5530 podcast;
  final AudioItem audioItem;
}
