package com.mivorio.dev31753.app37828;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup that a screen keeps in one field and cancels when the progress dialog goes
 * away. Results arrive on the UI thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** The artist, album and year tags of the retriever's source; null when it has none. */
	static MediaMetadata readMetadata(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Null only when all three tags are missing. A single tag is enough for a result.
		return artist == null && album == null && year == null ? null : new MediaMetadata(artist, album, year);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// A failure to release is ignored, so cleanup never throws.
			retriever.release();
		} catch (IOException e) {
			// nothing left to free
		}
	}
}
