package com.mivorio.dev31753.app37828;

import android.widget.Toast;

final class Podcast37568TrackInfoErrorToast implements Runnable {
	final Podcast37568 podcast;

	Podcast37568TrackInfoErrorToast(Podcast37568 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// The duration argument 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not
		// stay on screen.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
