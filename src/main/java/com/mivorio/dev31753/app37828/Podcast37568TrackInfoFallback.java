package com.mivorio.dev31753.app37828;

final class Podcast37568TrackInfoFallback implements Runnable {
	final Podcast37568 podcast;
	final AudioItem item;

	Podcast37568TrackInfoFallback(Podcast37568 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast37568.access$4700(podcast);
		// Unlike the metadata path, this accessor runs before the fields are set.
		Podcast37568.access$4900(podcast);
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		Podcast37568.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
