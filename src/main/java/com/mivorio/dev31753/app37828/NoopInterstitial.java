/*
 * Reports an interstitial that is never enabled, never loaded and never showable for any activity,
 * with ad type ViewTypes.NONE. reset has no state to clear.
 */
package com.mivorio.dev31753.app37828;

import android.app.Activity;

/**
 * Interstitial helper that never shows an ad.
 */
public final class NoopInterstitial extends InterstitialHelperBase {

    @Override
    protected final boolean isAdEnabled() {
        return false;
    }

    @Override
    protected final boolean shouldShowAd(Activity activity) {
        return false;
    }

    @Override
    protected final int getAdType() {
        return ViewTypes.NONE;
    }

    @Override
    protected final boolean canShowAd(Activity activity) {
        return false;
    }

    @Override
    protected final void reset() {

    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }
}
