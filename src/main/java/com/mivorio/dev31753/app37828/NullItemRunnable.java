package com.mivorio.dev31753.app37828;

import android.widget.Toast;

/**
 * Used when there is no item: the progress dialog is dismissed and a toast is shown instead of track info.
 */
final class NullItemRunnable implements Runnable {
	final Podcast37569 podcast;
	NullItemRunnable(Podcast37569 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast37569.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
