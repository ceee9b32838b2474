package com.mivorio.dev31753.app37828;

/**
 * Formats playback positions and stamps stored records.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** A position in milliseconds as m:ss. */
	public static String format(int millis) {
		// Minutes do not roll into hours: 3725000 ms gives 3725 s, shown as "62:05".
		int seconds = millis / 1000;
		return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** The current time in the stored, sortable form that DateParser reads. */
	public static String now() {
		return DateParser.now();
	}
}
