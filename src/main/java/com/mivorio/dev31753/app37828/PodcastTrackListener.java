/*
 * Passes a stream-info lookup result for one item to the podcast screen's track-info dialog. On
 * error codes -3 or -1 it stores the returned HTML in lastBadHtml, and it ignores any other code.
 */
package com.mivorio.dev31753.app37828;

final class PodcastTrackListener implements StreamInfoTask.AudioItemListener {
    PodcastTrackListener(Podcast9094 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemResult audioItemResult) {
        this.podcast.showTrackInfoDialog(this.item, audioItemResult);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = html;
                return;
            default:
                return;
        }
    }

    final Podcast9094 podcast;
    private final AudioItem item;
}
