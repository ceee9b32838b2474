package com.mivorio.dev31753.app37828;

import java.util.Arrays;
import java.util.List;

/**
 * A PLS playlist's content types, by which a stream's answer is told from a playlist file.
 */
final class PlsPlaylist {
	/**
	 * Holds the x-prefixed and the bare spelling of the same content type.
	 */
	static final List<String> contentTypes = Arrays.asList("audio/x-scpls", "audio/scpls");

	private PlsPlaylist() {
	}
}
