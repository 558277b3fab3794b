/*
 * An interstitial helper that is disabled and of type InterstitialNetwork.NONE; initialize, show
 * and isLoaded all return false and reset does nothing, so no ad is ever loaded or shown.
 */
package com.mivorio.dev230101.app279713;

import android.app.Activity;

public final class NoOpInterstitialOne extends InterstitialHelperBase {
    @Override
    protected boolean isEnabled() { return false; }

    @Override
    protected boolean initialize(Activity activity) { return false; }

    @Override
    protected int getType() { return InterstitialNetwork.NONE; }

    @Override
    protected boolean show(Activity activity) { return false; }

    @Override
    protected boolean isLoaded() { return false; }

    @Override
    protected void reset() {}
}
