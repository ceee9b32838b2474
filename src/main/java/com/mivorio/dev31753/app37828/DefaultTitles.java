package com.mivorio.dev31753.app37828;

import android.content.Context;
import android.content.Intent;

/**
 * The app's titles (R.array.default_titles) that screens fall back on, e.g. in share texts.
 */
public final class DefaultTitles {

	private DefaultTitles() {
	}

	/** The index of the title to use by default. */
	public static int getDefaultIndex(Context context) {
		return 0;
	}

	/** The title at index, the first one when index is not valid. */
	public static String getTitle(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.default_titles);
		// Out of range, -1 or one past the end alike, gives the first title; the array must hold
		// at least one title.
		return titles[index >= 0 && index < titles.length ? index : 0];
	}

	/** An intent that brings the screen of class cls back to the front (an Up intent). */
	public static Intent createIntent(Context context, Class<?> cls) {
		// CLEAR_TOP finishes the activities above an existing instance of cls instead of stacking
		// a new one on them.
		return new Intent(context, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
