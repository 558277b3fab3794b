/*
 * Loads and shows one AdMob interstitial and pauses app audio while it is on screen. initialize
 * creates the ad, builds a request with test-device ids and a non-personalized flag when consent
 * is absent, attaches a listener, and starts loading. show then displays the loaded ad. The
 * listener shares base-class audio state (audioContext, audioServiceExists, pausedAudioItem,
 * waitingForAudioPause) with show: show asks AudioService to pause, and onAdClosed asks it to
 * resume. Closing, a failed load, reset and release all null the ad, so initialize must run again
 * before the next show.
 */
package com.mivorio.dev230101.app279713;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial  extends InterstitialHelperBase{
    private String adUnitId;
    /**
     * Holds the current ad; null means there is none to show, and isLoaded and show both check for
     * that first.
     */
    InterstitialAd interstitialAd;

    @Override
    protected boolean isEnabled() { return true; }

    @Override
    protected int getType() { return InterstitialNetwork.ADMOB; }

    public AdMobInterstitial(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Adds each id in order to the builder and returns that same builder; a null builder or an
     * empty list comes back untouched.
     */
    private static AdRequest.Builder addTestDevices(
            AdRequest.Builder reqBuilder,
            List<String> deviceIds)
    {
        if (reqBuilder != null && !deviceIds.isEmpty()) {
            for (int i = 0; i < deviceIds.size(); i++) {
                reqBuilder.addTestDevice(deviceIds.get(i));
            }
        }
        return reqBuilder;
    }

    /**
     * Builds the request for every load: one fixed test device, nine more through addTestDevices,
     * then the consent extras.
     */
    private static AdRequest buildRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        AdRequest.Builder reqBuilder = addTestDevices(builder, Arrays.asList(
                "C39203941AC786B976B85F06ACEB89BE",
                "5444FE11789FF7333B9F56DB9EC0C446",
                "390628E1FDFD79E35567637E2603A8EB",
                "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF",
                "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70",
                "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28"
        ));

        String tag = "";
        if (!tag.isEmpty()) {
            String[] ids = tag.isEmpty() ? new String[0] : tag.split("\\s*,\\s*");
            reqBuilder = addTestDevices(reqBuilder, Arrays.asList(ids));
        }

        // request non-personalized ads when personalized ads are not allowed
        if (!AdConsent.hasPersonalizedConsent()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            reqBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return reqBuilder.build();
    }

    @Override
    protected boolean initialize(Activity activity) {
        // Returns false without an activity; otherwise each call makes a new ad from the
        // application context, and true means a load was started, not that it finished.
        if (activity == null) return false;

        interstitialAd = new InterstitialAd(activity.getApplicationContext());
        interstitialAd.setAdUnitId(adUnitId);

        if (interstitialAd == null) return false;

        if (interstitialAd.isLoaded()) return true;

        AdRequest request = buildRequest();

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // Dropping the closed ad makes isLoaded false, so initialize is needed before the
                // next show.
                interstitialAd = null;

                // resume the audio that was paused while the ad was shown
                if (audioContext != null && audioServiceExists) {
                    unregisterAudioPausedReceiver();

                    // A recorded paused item is handed back to AudioService to resume, then
                    // cleared; with none recorded, the wait for a pause notice just ends.
                    if (pausedAudioItem != null) {
                        Intent playIntent = new Intent("com.mivorio.dev230101.app279713.audio.action.PLAY_IF_PAUSED", null, audioContext, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev230101.app279713.extra.AUDIO_ITEM", pausedAudioItem);
                        audioContext.startService(playIntent);
                        pausedAudioItem = null;
                    } else {
                        waitingForAudioPause = false;
                    }
                }

                // Cleared after the audio steps that use it and before the base class hears the ad
                // closed.
                audioContext = null;
                AdMobInterstitial.this.onInterstitialClosed();

            }

            @Override
            public void onAdFailedToLoad(final int errorCode) {
                // A failed load leaves no ad, so isLoaded and show return false until initialize
                // runs again.
                interstitialAd = null;
                AdMobInterstitial.this.onInterstitialFailedToLoad();
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }
        });

        interstitialAd.loadAd(request);

        return true;
    }

    @Override
    protected boolean show(Activity activity) {
        if (interstitialAd == null || !interstitialAd.isLoaded()) return false;

        broadcastManager = LocalBroadcastManager.getInstance(activity);

        audioContext = activity;

        // pause any playing audio while the interstitial is shown
        registerAudioPausedReceiver();
        // The receiver is registered and the wait flag set before the pause request goes out, so
        // the service's reply can be caught.
        waitingForAudioPause = true;
        audioServiceExists = activity.startService(new Intent("com.mivorio.dev230101.app279713.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
        // startService returns null when no matching service exists; the audio state is then
        // rolled back, so onAdClosed skips the resume step.
        if (!audioServiceExists) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            audioContext = null;
            waitingForAudioPause = false;
            unregisterAudioPausedReceiver();
        }

        interstitialAd.show();
        return true;
    }

    @Override
    protected boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected void reset() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected void release() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

}
