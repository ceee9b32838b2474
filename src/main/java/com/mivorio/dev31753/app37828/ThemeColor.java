package com.mivorio.dev31753.app37828;

/**
 * One colour of a row's scheme (ARGB).
 */
public final class ThemeColor {

	/**
	 * Alpha is in the top byte, so 0 is fully transparent.
	 */
	public final int color;

	public ThemeColor(int color) {
		this.color = color;
	}
}
