/*
 * Base of each interstitial network: subclasses supply initialising, loading, showing and reset,
 * while this class handles the pause handshake with AudioService through local broadcasts.
 * registerAudioPausedReceiver needs broadcastManager to be set first. The receiver takes a PAUSED
 * broadcast only while waitingForAudioPause is true, and closing or failing to load an ad calls
 * reset.
 */
package com.mivorio.dev230101.app279713;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * One interstitial ad network. While an ad is shown, the app's audio is paused: the helper asks
 * AudioService to pause and keeps the item that its PAUSED broadcast names, to resume it when the
 * ad closes.
 */
public abstract class InterstitialHelperBase {
    protected Context audioContext;
    protected boolean audioServiceExists;
    protected AudioItem pausedAudioItem;
    protected boolean waitingForAudioPause;
    protected LocalBroadcastManager broadcastManager;
    private BroadcastReceiver audioPausedReceiver;

    protected abstract boolean isEnabled();

    protected abstract boolean initialize(Activity activity);

    protected abstract int getType();

    protected abstract boolean show(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void reset();

    protected void release() {}

    /**
     * Listens on broadcastManager for the PAUSED broadcast that answers the pause request.
     */
    protected void registerAudioPausedReceiver() {
        // The null check makes repeated calls register only one receiver; unregistering clears the
        // field so that a later call registers anew.
        if (audioPausedReceiver == null) {
            audioPausedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts that arrive when no pause was requested are ignored. Clearing the
                    // flag means only the first answer to a request is kept.
                    if (waitingForAudioPause) {
                        pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                        waitingForAudioPause = false;
                    }
                }
            };
            IntentFilter filter = new IntentFilter(AudioService.BROADCAST_PAUSED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(audioPausedReceiver, filter);
        }
    }

    protected void unregisterAudioPausedReceiver() {
        if (audioPausedReceiver != null) {
            broadcastManager.unregisterReceiver(audioPausedReceiver);
            audioPausedReceiver = null;
        }
    }

    /**
     * A shown ad is used up: it is dropped, and the next delayed load asks for a new one.
     */
    protected void onInterstitialClosed() {
        reset();
    }

    protected void onInterstitialFailedToLoad() {
        reset();
    }
}
