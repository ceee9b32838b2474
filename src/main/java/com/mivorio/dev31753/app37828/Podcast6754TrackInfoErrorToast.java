package com.mivorio.dev31753.app37828;

import android.widget.Toast;

/**
 * Leaves track fields and currentTask unchanged. It only closes dialog 3 and shows a long toast.
 */
final class Podcast6754TrackInfoErrorToast
    implements Runnable
{

    final Podcast6754 podcast;

    Podcast6754TrackInfoErrorToast(Podcast6754 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen behind the toast.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
