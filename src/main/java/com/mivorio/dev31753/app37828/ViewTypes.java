package com.mivorio.dev31753.app37828;

/**
 * The kinds of ad view.
 */
public final class ViewTypes {

	/** No ad at all. */
	public static final int NONE = 0;

	/**
	 * Constants only; never instantiated.
	 */
	private ViewTypes() {
	}
}
