package com.mivorio.dev31753.app37828;

import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for reading streams over HTTP.
 */
final class StreamUtils {

	private StreamUtils() {
	}

	/** Whether the answer's content type, without its parameters, is one of types. */
	static boolean hasContentType(URLConnection connection, List<String> types) {
		String type = connection.getContentType();
		if (type == null)
			return false;
		int semicolon = type.indexOf(';');
		return types.contains((semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US));
	}
}
