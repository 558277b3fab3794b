/*
 * Walks fixed, ordered lists of banner and interstitial helpers and uses the first helper that
 * fits each request. initializeInterstitials loads the interstitials together, showInterstitial
 * shows them one at a time, and refresh drops them so that the next initialization loads anew.
 * Both lists are static, so every activity shares the same helpers and the ads they hold.
 */
package com.mivorio.dev230101.app279713;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The app's banner and interstitial ads. Banners go into a screen's ad layout; interstitials are
 * loaded when the base activity's delayed ad load comes and one that is loaded is shown when the
 * person leaves a screen with Back.
 */
final class AdManager {
    /**
     * The build placeholder of the AdMob unit id; the ad SDK stand-in accepts any id.
     */
    private static final String ADMOB_INTERSTITIAL_ID = "${mivorio.ads.interstitial.mivorio.admob.pool.id}";

    /**
     * Array order is priority order: earlier entries are tried first, and the first enabled banner
     * that both loads and attaches wins.
     */
    private static final BannerHelper[] banners = {
            new NoOpBannerOne(), new NoOpBannerTwo(), new NoOpBannerThree(), new NoOpBannerFour()
    };

    /**
     * The AdMob helper sits first, so whenever it holds an ad, showInterstitial picks it over the
     * others.
     */
    static final InterstitialHelperBase[] interstitials = {
            new AdMobInterstitial(ADMOB_INTERSTITIAL_ID),
            new NoOpInterstitialOne(), new NoOpInterstitialTwo(), new NoOpInterstitialThree(),
            new NoOpInterstitialFour(), new NoOpInterstitialFive()
    };

    private AdManager() {}

    /**
     * Attaches the first enabled banner that loads to the layout.
     */
    static void loadBannerAd(Activity activity, LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        for (BannerHelper banner : banners) {
            // The && chain short-circuits, so attach runs only after loadBanner succeeds. A false
            // at any step moves on to the next helper.
            if (banner.isEnabled() && banner.loadBanner(activity, adLayout)
                    && banner.attach(activity, adLayout, adLayout.getChildCount())) {
                return;
            }
        }
    }

    /**
     * Loads every enabled interstitial that holds no ad.
     */
    static void initializeInterstitials(Activity activity) {
        for (InterstitialHelperBase interstitial : interstitials) {
            if (interstitial.isEnabled() && !interstitial.isLoaded()) {
                interstitial.initialize(activity);
            }
        }
    }

    /**
     * Shows the first loaded interstitial; false when none is loaded.
     */
    static boolean showInterstitial(Activity activity) {
        for (InterstitialHelperBase interstitial : interstitials) {
            if (interstitial.isEnabled() && interstitial.isLoaded()) {
                // Only the first enabled, loaded helper is asked; if its show returns false, no
                // other helper is tried.
                return interstitial.show(activity);
            }
        }
        return false;
    }

    /**
     * Drops the held interstitials, so that the next delayed load asks for fresh ones.
     */
    static void refresh() {
        for (InterstitialHelperBase interstitial : interstitials) {
            interstitial.release();
        }
    }
}
