package com.mivorio.dev31753.app37828;

import java.util.Arrays;
import java.util.List;

/**
 * An M3U playlist's content types, by which a stream's answer is told from a playlist file.
 */
final class M3uPlaylist {
	/**
	 * Arrays.asList gives a fixed-size list: add and remove throw UnsupportedOperationException.
	 */
	static final List<String> contentTypes = Arrays.asList("audio/x-mpegurl", "audio/mpegurl", "application/vnd.apple.mpegurl", "application/x-mpegurl");

	private M3uPlaylist() {
	}
}
