package com.mivorio.dev31753.app37828;

import java.util.Arrays;
import java.util.List;

/**
 * An XSPF playlist's content types, by which a stream's answer is told from a playlist file.
 */
final class XspfPlaylist {
	/**
	 * A fixed-size list; it cannot be added to.
	 */
	static final List<String> contentTypes = Arrays.asList("application/xspf+xml");

	private XspfPlaylist() {
	}
}
