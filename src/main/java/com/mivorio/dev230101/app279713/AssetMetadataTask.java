/*
 * Reads metadata from a slice of an asset file and turns the retriever's fields into
 * TrackMetadata. Any RuntimeException yields TrackMetadata.empty(), and the retriever and
 * descriptor are released whatever the outcome.
 */
package com.mivorio.dev230101.app279713;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title that an asset carries, through its file descriptor.
 */
public class AssetMetadataTask extends BackgroundTask<AssetFileDescriptor> {

    public AssetMetadataTask(OnTrackMetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's bytes inside the larger file that the
            // descriptor points into.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return RemoteMetadataTask.toMetadata(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                // An IOException from close is printed, not rethrown, so the result already chosen
                // is still returned.
                retriever.release();
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
