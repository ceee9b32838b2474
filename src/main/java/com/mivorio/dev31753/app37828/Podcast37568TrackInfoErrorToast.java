package com.mivorio.dev31753.app37828;

import android.widget.Toast;

/**
 * Runnable that only closes the progress dialog and shows a long toast. No track fields are
 * changed.
 */
final class Podcast37568TrackInfoErrorToast implements Runnable {
	final Podcast37568 podcast;

	Podcast37568TrackInfoErrorToast(Podcast37568 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast37568.DLG_GETTING_TRACK_INFO);
		// The progress dialog is removed first so it does not stay on screen.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
