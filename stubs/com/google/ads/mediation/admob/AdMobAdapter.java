// Stand-in for the ad SDK's AdMob mediation adapter (the SDK is not served here): only its class
// is used, as the key of the request's extras bundle.
package com.google.ads.mediation.admob;

/**
 * Empty, unlike the SDK's adapter.
 */
public final class AdMobAdapter {
}
