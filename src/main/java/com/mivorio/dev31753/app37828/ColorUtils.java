package com.mivorio.dev31753.app37828;

import android.graphics.Color;

/**
 * Colour arithmetic for row icons.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	/** Pure black and white softened to the Material text colours; other colours as they are. */
	public static int adjust(int color) {
		// Only the exact opaque colours match: 0xFF000001, or a translucent black, stays as it is.
		return color == Color.BLACK ? 0xFF212121 : color == Color.WHITE ? 0xFFFAFAFA : color;
	}

	/** Whether the colour is dark: its perceived brightness is under one half. */
	public static boolean isDark(int color) {
		// The weights 299, 587 and 114 sum to 1000, so full white gives 255000 and the threshold
		// 127500 is half of it.
		return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 127500;
	}

	public static int withAlpha(int color, int alpha) {
		// The colour's own alpha is dropped; alpha is expected in 0..255. E.g. (0xFF1E88E5, 0x80)
		// gives 0x801E88E5.
		return (color & 0xFFFFFF) | (alpha << 24);
	}
}
