/*
 * Runs a metadata lookup through AsyncTask: a subclass computes the TrackMetadata in
 * doInBackground, and this base passes it on to the listener it was given.
 */
package com.mivorio.dev230101.app279713;

import android.os.AsyncTask;

/**
 * A cancellable metadata task: it works off the main thread and hands its result to the listener
 * on the main thread, unless it was cancelled.
 */
public abstract class BackgroundTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    private final OnTrackMetadataListener listener;

    protected BackgroundTask(OnTrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // The listener must be non-null, and it receives whatever result came back, null included.
        listener.onTrackMetadataDone(metadata);
    }
}
