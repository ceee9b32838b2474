package com.mivorio.dev31753.app37828;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable {
    TrackInfoToastTask(Podcast9094 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Removing dialog 3 first clears it before the toast appears.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast9094 podcast;
}
