/*
 * Writes every usage event and each screen's create, start and stop to the Android log under one
 * tag, joining the parts with " / ".
 */
package com.mivorio.dev31753.app37828;

import android.app.Activity;
import android.util.Log;

/**
 * Usage events. No analytics service is attached: every event is written to the log.
 */
public final class Analytics {

	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void logEvent(String category, String action, String label) {
		// A null label is left out, so ("Player", "play", null) logs "Player / play".
		Log.i(TAG, category + " / " + action + (label == null ? "" : " / " + label));
	}

	public static void activityCreated(Activity activity) {
		Log.i(TAG, "created " + activity.getClass().getSimpleName());
	}

	public static void activityStarted(Activity activity, String title) {
		Log.i(TAG, "started " + activity.getClass().getSimpleName() + " / " + title);
	}

	public static void activityStopped(Activity activity) {
		Log.i(TAG, "stopped " + activity.getClass().getSimpleName());
	}
}
