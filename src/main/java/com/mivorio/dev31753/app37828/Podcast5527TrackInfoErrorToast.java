/*
 * Closes the track-info progress dialog on Podcast5527 and shows a long toast saying that track
 * info could not be fetched.
 */
package com.mivorio.dev31753.app37828;

import android.widget.Toast;

final class Podcast5527TrackInfoErrorToast implements Runnable {

    final Podcast5527 outer;

    Podcast5527TrackInfoErrorToast(Podcast5527 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(Podcast5527.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
