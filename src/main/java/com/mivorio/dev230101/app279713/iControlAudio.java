/*
 * Declares only the nested MetadataListener, whose implementers receive either metadata or a
 * failed request's response and code.
 */
package com.mivorio.dev230101.app279713;

/**
 * Callbacks of audio control.
 */
public interface iControlAudio {

    /**
     * Receives a track's metadata, or the response and code of a failed request.
     */
    interface MetadataListener {
        void onMetadata(TrackMetadata trackMetadata);

        void onMetadataError(String response, int code);
    }
}
