package com.mivorio.dev31753.app37828;

import android.app.Activity;

/**
 * A source of interstitial ads. show(activity, action) would show its ad and run action when the ad
 * closes; no ad service is built in, so action runs at once.
 */
public abstract class InterstitialHelperBase {

	protected abstract boolean isAdEnabled();

	protected abstract boolean shouldShowAd(Activity activity);

	protected abstract int getAdType();

	protected abstract boolean canShowAd(Activity activity);

	protected abstract void reset();

	protected abstract boolean isLoaded();

	/**
	 * Final, so no subclass can defer action: it always runs at once, on the caller's thread,
	 * before show returns.
	 */
	public final void show(Activity activity, Runnable action) {
		action.run();
	}
}
