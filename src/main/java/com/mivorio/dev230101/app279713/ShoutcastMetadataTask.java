/*
 * Background task that derives the server's statistics page from the stream URI, keeping only its
 * host and port. It fetches that page and parses the seven comma-separated figures into
 * TrackMetadata. Any I/O error, missing host or malformed number ends in the empty metadata.
 */
package com.mivorio.dev230101.app279713;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics line that a live stream's SHOUTcast server serves as 7.html: current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and song
 * title, separated by commas. Anything else gives the empty metadata.
 */
public class ShoutcastMetadataTask extends BackgroundTask<String> {

    public ShoutcastMetadataTask(OnTrackMetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        Uri stream = Uri.parse(uris[0]);
        if (stream.getHost() == null) {
            return TrackMetadata.empty();
        }
        // A stream on port 8000 is queried on 8000, and one without a port on 80, whatever its
        // scheme, because the page is always fetched over plain http.
        int port = (stream.getPort() != -1) ? stream.getPort() : 80;
        try {
            return parse(fetch(new URL("http", stream.getHost(), port, "/7.html")));
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        }
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // SHOUTcast servers give 7.html to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Example: "<html><body>12,1,40,100,9,128,Band - Song</body></html>". The song title may hold
     * commas of its own.
     */
    static TrackMetadata parse(String html) {
        // Tags are stripped, and the limit of 7 keeps every comma after the sixth inside the
        // title. For the example, the fields are 12, 1, 40, 100, 9, 128 and "Band - Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a statistics line.
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata(fields[6]);
        // A non-numeric figure throws NumberFormatException, which doInBackground turns into the
        // empty metadata.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.streamStatus = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }
}
