/*
 * Background task that opens the URI given as its first argument with MediaMetadataRetriever and
 * turns the embedded title into TrackMetadata. Any runtime failure while opening or reading yields
 * the empty metadata, and the finally block releases the retriever on every path.
 */
package com.mivorio.dev230101.app279713;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title that a remote file carries, from its URI.
 */
public class RemoteMetadataTask extends BackgroundTask<String> {

    public RemoteMetadataTask(OnTrackMetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload accepts network URIs; setDataSource reports an unreachable
            // or unsupported source as a RuntimeException, which is caught below.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return toMetadata(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The embedded title, or the empty metadata when the file carries none.
     */
    static TrackMetadata toMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A null title and a zero-length title both map to the shared empty instance, which
        // callers recognise by reference.
        return (title != null && title.length() > 0) ? new TrackMetadata(title) : TrackMetadata.empty();
    }
}
