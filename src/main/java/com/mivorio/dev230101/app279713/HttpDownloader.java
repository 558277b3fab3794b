/*
 * Streams one HTTP GET response to a file. The status and MIME type are checked before any file is
 * opened. The body is then copied in 8192-byte buffers while the listener hears the announced
 * size, the progress at each chunk and a final total; at any report it may stop the copy.
 */
package com.mivorio.dev230101.app279713;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, reporting its progress by chunks.
 */
final class HttpDownloader {

    interface DownloadListener {
        /** The size that the server announced, or -1 when it gave none. */
        void setTotalBytes(long value);

        int getChunkSize();

        /** Answers true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {}

    /**
     * Fetches uri with the Accept header, refuses a response of one of the unacceptable MIME
     * types, and writes the body to destFile. A stopped download, or one cut off
     * while reading, leaves no file behind.
     */
    static void download(String uri, File destFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status but 200 fails before the destination file is opened, so a file already
            // there is left untouched.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            // Parameters after the first ';' are dropped, so "text/html; charset=utf-8" is
            // compared as "text/html"; a missing header is compared as an empty string.
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + uri);
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            int chunkSize = listener.getChunkSize();
            long done = 0;
            // A report is due once the running total reaches nextReport, and the next mark is set
            // chunkSize past that total. With chunkSize 100000 and full reads, reports come at
            // 106496, then 212992. A chunk size of 0 reports after every read.
            long nextReport = chunkSize;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[8192];
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done >= nextReport) {
                        nextReport = done + chunkSize;
                        stopped = listener.onProgress(done);
                    }
                }
                // The final report gives the full total, unless the listener has already stopped
                // the copy.
                if (!stopped) {
                    stopped = listener.onProgress(done);
                }
            } catch (IOException e) {
                destFile.delete();
                throw e;
            }
            // The file is removed only after the streams have closed, once the listener has asked
            // to stop.
            if (stopped) {
                destFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
