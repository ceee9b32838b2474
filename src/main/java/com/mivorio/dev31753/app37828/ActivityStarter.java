package com.mivorio.dev31753.app37828;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; the screens hand it to AdHelper to open an episode after the
 * interstitial.
 */
public final class ActivityStarter implements Runnable {

	private final Activity activity;
	private final Intent intent;

	public ActivityStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		// AdHelper passes this as its pending action, so the episode opens only after the
		// interstitial step.
		activity.startActivity(intent);
	}
}
