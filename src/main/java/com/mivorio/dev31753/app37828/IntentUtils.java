package com.mivorio.dev31753.app37828;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

/**
 * Starting activities from any context.
 */
public final class IntentUtils {

	private IntentUtils() {
	}

	/** Starts intent; from a context that is not an activity, in a new task. */
	public static void startSafely(Context context, Intent intent) throws ActivityNotFoundException {
		// An activity needs no new task; starting from any other context without
		// FLAG_ACTIVITY_NEW_TASK throws. The flag is added to the caller's own intent.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
