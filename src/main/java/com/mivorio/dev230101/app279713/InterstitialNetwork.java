/*
 * Integer codes for the ad networks, with 0 meaning none.
 */
package com.mivorio.dev230101.app279713;

/**
 * The ad networks that an interstitial helper reports as its type.
 */
public final class InterstitialNetwork {
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private InterstitialNetwork() {}
}
