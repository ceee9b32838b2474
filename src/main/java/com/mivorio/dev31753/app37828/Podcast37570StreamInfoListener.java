/*
 * Forwards a stream-info result for one AudioItem to the Podcast37570 screen; on error it keeps
 * the returned HTML there only for index values -3 and -1.
 */
package com.mivorio.dev31753.app37828;

final class Podcast37570StreamInfoListener implements StreamInfoTask.AudioItemListener {
	private final AudioItem item;
	private final Podcast37570 podcast;

	Podcast37570StreamInfoListener(Podcast37570 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onResult(AudioItemResult streamInfo) {
		podcast.showTrackInfo(item, streamInfo);
	}
	@Override
	public final void onError(String html, int listItemIndex) {
		if ((listItemIndex == -3)
		|| (listItemIndex == -1)) {
			podcast.lastBadHtml = html;
		}
	}
}
