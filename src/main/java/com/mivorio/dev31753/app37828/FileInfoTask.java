/*
 * Reads a track's tags with MediaMetadataRetriever in doInBackground and passes the result, or
 * null when reading fails, to the callback in onPostExecute.
 */
package com.mivorio.dev31753.app37828;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of the track at a uri (a web address or a file path).
 */
public class FileInfoTask extends TrackInfoTask<String, MediaMetadata> {
	private final MetadataCallback callback;

	public FileInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	public FileInfoTask(final GetAudioInfoListener listener) {
		this(new MetadataCallback() {
			@Override
			public void onMetadataLoaded(MediaMetadata metadata) {
				// Whatever is read is dropped: the listener always gets the empty result.
				listener.onGetAudioInfoResult(AudioItemResult.emptyMetadata());
			}
		});
	}

	@Override
	protected MediaMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A uri with a scheme goes through the overload taking request headers (none here);
			// anything else is read as a path.
			if (uris[0].contains("://"))
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			else
				retriever.setDataSource(uris[0]);
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			// Null then reaches the callback in onPostExecute.
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(MediaMetadata metadata) {
		callback.onMetadataLoaded(metadata);
	}
}
