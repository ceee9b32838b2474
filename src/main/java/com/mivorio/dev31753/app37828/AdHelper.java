package com.mivorio.dev31753.app37828;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' ads. No ad service is built in: the interstitial (NoopInterstitial) never shows, so
 * the pending action runs at once; banners stay empty and a restart has nothing to reload.
 */
public final class AdHelper {

	/**
	 * Every call goes through this one shared instance; whether the action waits for an ad depends
	 * only on it.
	 */
	private static final InterstitialHelperBase interstitial = new NoopInterstitial();

	private AdHelper() {
	}

	/** Runs action after the interstitial, or at once when none is shown. */
	public static void showInterstitial(Activity activity, Runnable action) {
		// The action is handed on in every case, so callers rely on it to run their next step.
		interstitial.show(activity, action);
	}

	/** Would put a banner into layout (null allowed); it stays empty. */
	public static void loadBanner(Activity activity, LinearLayout layout) {
	}

	/** A banner for one placement, AdMob left out when suppressAdmob: empty too. */
	public static void loadPlacementBanner(Activity activity, LinearLayout layout, AdPlacement placement, boolean suppressAdmob) {
		// The placement and suppressAdmob are ignored, so every placement gets the same banner.
		loadBanner(activity, layout);
	}

	/** The screen is shown again: nothing to reload. */
	public static void resume() {
	}
}
