package com.mivorio.dev31753.app37828;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.mivorio.dev31753.app37828.databinding.ItemCardBinding;

/**
 * Drawables and alphas for the row bindings.
 */
public final class ResourceUtils {

	private ResourceUtils() {
	}

	/** The background of a card nested in another card: a copy of the parent card's, or none. */
	public static Drawable createBackground(View view, ItemCardBinding parent) {
		Drawable background = parent.rootLayout.getBackground();
		// A new drawable from the parent's constant state, so the nested card's bounds and state
		// do not change the parent's.
		return background == null ? null : background.getConstantState().newDrawable(view.getResources());
	}

	/** A plain background of the colour, or none. */
	public static Drawable createBackground(View view, ThemeColor color) {
		return color == null ? null : new ColorDrawable(color.color);
	}

	/** The alpha of an icon of this colour: 54% for a dark icon, opaque for a light one. */
	public static int iconAlpha(Context context, int color) {
		// 0x8A is 138 of 255, about 54%.
		return ColorUtils.isDark(color) ? 0x8A : 0xFF;
	}
}
