package com.mivorio.dev31753.app37828;

/**
 * Told the tags of a track's file or asset on the UI thread; null when they could not be read.
 */
public interface MetadataCallback {
	void onMetadataLoaded(MediaMetadata metadata);
}
