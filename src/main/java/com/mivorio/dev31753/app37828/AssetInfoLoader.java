/*
 * Reads an asset's tags in doInBackground and passes the result to the callback in onPostExecute.
 * The listener constructor ignores what was read and always reports the shared empty result.
 */
package com.mivorio.dev31753.app37828;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor, which it closes.
 */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor, MediaMetadata> {
	private final MetadataCallback callback;

	public AssetInfoLoader(MetadataCallback callback) {
		this.callback = callback;
	}

	public AssetInfoLoader(final GetAudioInfoListener listener) {
		this(new MetadataCallback() {
			@Override
			public void onMetadataLoaded(MediaMetadata metadata) {
				listener.onGetAudioInfoResult(AudioItemResult.emptyMetadata());
			}
		});
	}

	@Override
	protected MediaMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor fd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length select the asset's bytes within the file the descriptor opens.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			// A source the retriever rejects gives the callback null instead of failing the task.
			return null;
		} finally {
			release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(MediaMetadata metadata) {
		callback.onMetadataLoaded(metadata);
	}
}
