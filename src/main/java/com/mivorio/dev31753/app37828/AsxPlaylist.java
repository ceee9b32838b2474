package com.mivorio.dev31753.app37828;

import java.util.Arrays;
import java.util.List;

/**
 * An ASX playlist's content types, by which a stream's answer is told from a playlist file.
 */
final class AsxPlaylist {
	/**
	 * Arrays.asList gives a fixed-size list, so add throws; a new type is added here.
	 */
	static final List<String> contentTypes = Arrays.asList("video/x-ms-asf", "audio/x-ms-wax", "video/x-ms-wvx", "video/x-ms-wax");

	private AsxPlaylist() {
	}
}
