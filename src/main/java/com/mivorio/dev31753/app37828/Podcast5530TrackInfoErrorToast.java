/*
 * Runnable that closes the progress dialog on Podcast5530 and shows a long toast saying track info
 * could not be obtained; as UI work it needs to run on the main thread.
 */
package com.mivorio.dev31753.app37828;

import android.widget.Toast;

final class Podcast5530TrackInfoErrorToast
  implements Runnable
{

  Podcast5530TrackInfoErrorToast(Podcast5530 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(Podcast5530.DIALOG_PROGRESS);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Podcast5530 podcast;
}
