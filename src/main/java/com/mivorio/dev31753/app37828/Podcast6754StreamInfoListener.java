/*
 * Forwards the result of a stream info lookup for one audio item to the podcast screen: a result
 * is shown as track info, and for error codes -3 and -1 the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev31753.app37828;

final class Podcast6754StreamInfoListener implements StreamInfoTask.AudioItemListener
{

    final Podcast6754 podcast;
    final AudioItem item;

    Podcast6754StreamInfoListener(Podcast6754 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemResult result)
    {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int resultCode)
    {
        // Only these result codes keep the returned text.
        if (resultCode != -3 && resultCode != -1)
        {
            return;
        }
        podcast.lastBadHtml = html;
    }
}
