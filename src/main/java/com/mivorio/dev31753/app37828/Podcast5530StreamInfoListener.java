package com.mivorio.dev31753.app37828;

final class Podcast5530StreamInfoListener
  implements StreamInfoTask.AudioItemListener
{

  Podcast5530StreamInfoListener(Podcast5530 podcast5530, AudioItem audioitem)
  {
    podcast = podcast5530;
    audioItem = audioitem;
  }

  @Override
  public final void onResult(AudioItemResult audioitemresult)
  {
    podcast.showTrackInfo(audioItem, audioitemresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadTrackHtml. Other codes are
    // ignored.
    if (i == -3 || i == -1)
      podcast.lastBadTrackHtml = s;
  }

  final Podcast5530 podcast;
  final AudioItem audioItem;
}
