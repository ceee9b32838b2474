package com.mivorio.dev31753.app37828;

import android.app.Activity;
import android.app.ActivityManager;

/**
 * Whether the app is in the foreground, checked each time one of its activities stops.
 */
public final class AppLifecycle {

	/** False once an activity stopped and no other of the app's activities is in front. */
	static volatile boolean inForeground = true;

	private AppLifecycle() {
	}

	public static void onActivityStopped(Activity activity) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		inForeground = info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}
}
