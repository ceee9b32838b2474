package com.mivorio.dev31753.app37828;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates that feeds and the app's own storage carry, and writes the app's sortable form.
 */
public final class DateParser {

	/** The stored form: sorts as text in time order. */
	static final String STORED = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Tried in this order. A form matches only when it reads the whole text, so "yyyy-MM-dd" never
	 * takes just the front of a stored date.
	 */
	private static final String[] FORMATS = {
			STORED,
			"EEE, d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm:ss z",
			"d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm Z",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd",
			"yyyy" };

	private DateParser() {
	}

	private static SimpleDateFormat format(String pattern) {
		// A new format per call, because SimpleDateFormat is not thread-safe. Locale.US keeps
		// English day and month names whatever the device language.
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		// Times without a zone, the stored form among them, are read and written as UTC.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Strict: a day 30 in February fails here rather than rolling into March.
		f.setLenient(false);
		return f;
	}

	/** The current time in the stored form. */
	public static String now() {
		return store(new Date());
	}

	/** A date in the stored form. */
	public static String store(Date date) {
		return format(STORED).format(date);
	}

	/** The date a string gives in any known form, or null when it gives none. */
	public static Date parse(String text) {
		if (text == null)
			return null;
		text = text.trim();
		for (String pattern : FORMATS) {
			try {
				SimpleDateFormat f = format(pattern);
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				Date d = f.parse(text, pos);
				if (d != null && pos.getIndex() == text.length())
					return d;
			} catch (IllegalArgumentException e) {
				// an unknown pattern letter on this platform: try the next form
			}
		}
		return null;
	}

	/** How long ago then was, seen from now ("5 minutes ago"). */
	public static String formatRelative(Date then, Date now) {
		// Nothing finer than minutes is shown; a then after now reads as a time to come.
		return DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
