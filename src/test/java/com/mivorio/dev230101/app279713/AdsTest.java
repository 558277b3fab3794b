/*
 * Robolectric tests that launch the soundboard screen, wait for its three rows, and drive the
 * first registered interstitial, an AdMobInterstitial, through load, show, close and failure. They
 * check that showing an ad pauses the playing track and that closing it resumes play. They also
 * check that a screen without an audio service shows the ad without waiting for a pause, and that
 * requests ask for non-personalized ads.
 */
package com.mivorio.dev230101.app279713;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The disabled banners and the AdMob interstitial over the ad SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Rule
    public final Phone phone = new Phone();
    private Audio32851 screen;
    private AdMobInterstitial admob;

    /** A phone without an audio service: starting one finds nothing. */
    public static class NoAudioActivity extends Activity {
        @Override
        public ComponentName startService(Intent service) {
            return null;
        }
    }

    @Before
    public void open() throws Exception {
        screen = phone.launch();
        phone.until("the list", () -> screen.recyclerView.getChildCount() == 3);
        admob = (AdMobInterstitial) AdManager.interstitials[0];
        // Each test starts from a reset interstitial, because the interstitials array is reached
        // statically and outlives a single screen.
        admob.reset();
    }

    private void delayedAdLoad() {
        // Advances the main looper's clock by 3 seconds so the delayed ad load runs before the
        // next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        phone.step();
    }

    @Test
    public void aShownInterstitialPausesTheAudioAndItsCloseResumesIt() {
        delayedAdLoad();
        assertTrue(admob.isLoaded());
        SoundboardService player = phone.service(SoundboardService.class);
        // Row 2 holds the track titled Buzz, which is checked below as the paused item.
        screen.recyclerView.getChildAt(2).performClick();
        phone.until("playing", () -> player.isPlaying());

        assertTrue(AdManager.showInterstitial(screen));
        phone.step();
        assertTrue(player.isPaused());
        assertEquals("Buzz", admob.pausedAudioItem.title);

        // Closing the ad resumes the paused track, forgets it and uses up the loaded ad.
        admob.interstitialAd.getAdListener().onAdClosed();
        phone.step();
        assertTrue(player.isPlaying());
        assertNull(admob.pausedAudioItem);
        assertFalse(admob.isLoaded());
    }

    @Test
    public void withoutAnAudioServiceTheAdWaitsForNoPause() {
        Activity activity = Robolectric.buildActivity(NoAudioActivity.class).setup().get();
        assertTrue(admob.initialize(activity));
        // startService returns null here, so the ad shows without waiting for a pause and holds no
        // audio context.
        assertTrue(admob.show(activity));
        assertFalse(admob.waitingForAudioPause);
        assertNull(admob.audioContext);
    }

    @Test
    public void aFailedLoadLeavesTheAdNotLoaded() {
        admob.initialize(screen);
        // A load failure must leave the ad unloaded, so showInterstitial reports false.
        admob.interstitialAd.getAdListener().onAdFailedToLoad(3);
        assertFalse(admob.isLoaded());
        assertFalse(AdManager.showInterstitial(screen));
    }

    @Test
    public void withoutConsentTheRequestAsksForNonPersonalizedAds() throws Exception {
        // buildRequest is private and static, hence the reflection and the null receiver.
        Method buildRequest = AdMobInterstitial.class.getDeclaredMethod("buildRequest");
        buildRequest.setAccessible(true);
        AdRequest request = (AdRequest) buildRequest.invoke(null);
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }
}
