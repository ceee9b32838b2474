/*
 * Listener given to a StreamInfoTask for one audio item: a result makes the Podcast5530 screen
 * show that item's track info, and errors with code -3 or -1 keep the returned HTML on the screen.
 */
package com.mivorio.dev31753.app37828;

final class Podcast5530StreamInfoListener
  implements StreamInfoTask.AudioItemListener
{

  Podcast5530StreamInfoListener(Podcast5530 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(AudioItemResult result)
  {
    podcast.showTrackInfo(audioItem, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Other error codes are ignored.
    if (errorCode == -3 || errorCode == -1)
      podcast.lastBadTrackHtml = html;
  }

  final Podcast5530 podcast;
  final AudioItem audioItem;
}
