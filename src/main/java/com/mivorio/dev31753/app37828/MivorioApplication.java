package com.mivorio.dev31753.app37828;

import android.app.Application;
import android.content.Context;

/**
 * The application object, kept for code that has no context of its own (TimelineTask).
 */
public class MivorioApplication extends Application {

	private static MivorioApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MivorioApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		// Throws NullPointerException before onCreate has run, e.g. from a ContentProvider's
		// onCreate, which comes first.
		return instance.getApplicationContext();
	}
}
