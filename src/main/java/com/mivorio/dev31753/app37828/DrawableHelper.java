package com.mivorio.dev31753.app37828;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Drawable calls that differ between releases.
 */
public final class DrawableHelper {

	private DrawableHelper() {
	}

	/** Sets (or clears, with null) the view's background. */
	public static void setBackgroundCompat(View view, Drawable background) {
		view.setBackground(background);
	}
}
