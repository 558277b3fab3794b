/*
 * Single-method callback that receives the outcome of a track info request.
 */
package com.mivorio.dev230101.app279713;

/**
 * Receives the track info of a request; null when none could be had.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
