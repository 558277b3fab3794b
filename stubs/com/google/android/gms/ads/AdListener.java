// Stand-in for the ad SDK's AdListener (the SDK is not served here): the callbacks that
// AdMobInterstitial overrides, each doing nothing by default.
package com.google.android.gms.ads;

/**
 * Lacks the SDK's other callbacks.
 */
public abstract class AdListener {
    public void onAdClosed() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdLoaded() {}

    public void onAdOpened() {}
}
