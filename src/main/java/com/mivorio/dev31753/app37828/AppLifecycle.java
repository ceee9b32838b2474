package com.mivorio.dev31753.app37828;

import android.app.Activity;

/**
 * The app's foreground and background reports. They belong to the analytics service, which is not
 * built in (Analytics logs each stop itself), so nothing is recorded here.
 */
public final class AppLifecycle {

	private AppLifecycle() {
	}

	/**
	 * Calling it has no effect.
	 */
	public static void onActivityStopped(Activity activity) {
	}
}
