/*
 * Passes stream-info results for one AudioItem to the Podcast37568 screen's showTrackInfo; on an
 * error, only types -1 and -3 store the message in lastBadHtml, and all other types are ignored.
 */
package com.mivorio.dev31753.app37828;

final class Podcast37568StreamInfoListener implements StreamInfoTask.AudioItemListener {
	final Podcast37568 podcast;
	final AudioItem item;

	Podcast37568StreamInfoListener(Podcast37568 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(AudioItemResult streamInfo) {
		podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String s, int errorType) {
		switch (errorType) {
			case -1:
			case -3:
				podcast.lastBadHtml = s;
				break;
		}
	}
}
