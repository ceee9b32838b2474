package com.mivorio.dev31753.app37828;

import android.content.Context;
import android.util.TypedValue;

/**
 * Values that the current theme sets.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour that the context's theme gives the attribute attr; 0 when the theme sets none. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		// An attribute that refers to a colour resource is looked up in that resource. Otherwise
		// the attribute holds the colour itself.
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
	}
}
