// Stand-in for the Android Support Library's android.support.v4.app.ActivityCompat: the runtime
// permission calls, handed to the activity (API 23 and later; the host runs SDK 35).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
