package com.mivorio.dev31753.app37828;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable {
    TrackInfoToastTask(Podcast9094 podcast9094) {
        podcast = podcast9094;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG; removing dialog 3 first clears it before the toast appears.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast9094 podcast;
}
