/*
 * Closes the getting-track-info dialog on the Podcast37570 screen and shows a long toast saying
 * track info could not be fetched.
 */
package com.mivorio.dev31753.app37828;

import android.widget.Toast;

final class Podcast37570TrackInfoErrorToast implements Runnable {
	private final Podcast37570 podcast;

	Podcast37570TrackInfoErrorToast(Podcast37570 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast37570.DLG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
