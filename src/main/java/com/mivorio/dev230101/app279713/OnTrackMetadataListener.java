/*
 * Callback that receives, on the main thread, the metadata that a BackgroundTask produced.
 */
package com.mivorio.dev230101.app279713;

public interface OnTrackMetadataListener {
    void onTrackMetadataDone(TrackMetadata metadata);
}
