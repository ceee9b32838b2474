package com.mivorio.dev31753.app37828;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for reading streams.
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
		// The parameters are cut and the case lowered, e.g. "Text/HTML; charset=utf-8" gives
		// "text/html", so types must be lower case.
		return types.contains((semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US));
	}

	/** What is left to read from in, up to its end. */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
