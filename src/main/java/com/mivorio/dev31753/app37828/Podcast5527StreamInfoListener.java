/*
 * Passes the outcome of a stream-info lookup back to Podcast5527: a result is shown for the item
 * captured at construction, and some errors keep the returned text on the activity while others
 * are dropped.
 */
package com.mivorio.dev31753.app37828;

final class Podcast5527StreamInfoListener implements StreamInfoTask.AudioItemListener {

    final Podcast5527 outer;

    final AudioItem item;

    Podcast5527StreamInfoListener(Podcast5527 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // only error codes -1 and -3 keep the offending text
        if (errorCode != -3 && errorCode != -1)
            return;
        outer.lastBadHtml = html;
    }
}
