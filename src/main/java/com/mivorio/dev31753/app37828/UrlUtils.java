package com.mivorio.dev31753.app37828;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens web links in another app; both throw ActivityNotFoundException when none can.
 */
public final class UrlUtils {

	private UrlUtils() {
	}

	/** Opens url in whatever app views it. */
	public static void openUrl(Context context, String url) throws ActivityNotFoundException {
		// No app chooser is forced; the system's default handling of the view intent applies.
		IntentUtils.startSafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Opens url in a web browser. */
	public static void openUrlInBrowser(Context context, String url) throws ActivityNotFoundException {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The selector lets only browser apps take the intent while it keeps the url as its data.
		intent.setSelector(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER));
		IntentUtils.startSafely(context, intent);
	}
}
