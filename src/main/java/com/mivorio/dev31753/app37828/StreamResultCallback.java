/*
 * Connects one StreamInfoTask to the podcast screen: each result, including the empty one, is
 * shown with the item that the lookup was made for, and lasting failures record the stream's url.
 */
package com.mivorio.dev31753.app37828;

final class StreamResultCallback implements StreamInfoTask.AudioItemListener {
	final AudioItem item;
	final Podcast37569 podcast;
	StreamResultCallback(Podcast37569 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(AudioItemResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String lastUrl, int errorCode) {
		// Remember the failing url for error codes -3 and -1.
		if (errorCode == -3 || errorCode == -1) podcast.lastBadHtml = lastUrl;
	}
}
