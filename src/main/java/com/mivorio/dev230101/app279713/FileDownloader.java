/*
 * Downloads a URI to a file on an IntentService worker thread and reports each stage as a local
 * broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED. Each broadcast carries the
 * starting intent's extras plus its own keys. onHandleIntent reads the request extras, stores the
 * current URI and timestamp in volatile fields, and calls downloadFile. downloadFile picks the
 * destination, holds a Wi-Fi lock and hands the transfer to HttpDownloader with a
 * ProgressBroadcaster. Cancel intents are handled earlier, in onStartCommand on the main thread.
 * When one matches the running download, it sets the cancelled flags on both the service and the
 * listener, and the listener's onProgress returns that flag to HttpDownloader.
 */
package com.mivorio.dev230101.app279713;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    //region Action extras
    private static final String EXTRA_FROM_URI =
        "com.mivorio.dev230101.app279713.extra.FROM_URI";
    private static final String EXTRA_TO_PATH =
        "com.mivorio.dev230101.app279713.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER =
        "com.mivorio.dev230101.app279713.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
        "com.mivorio.dev230101.app279713.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE =
        "com.mivorio.dev230101.app279713.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP =
        "com.mivorio.dev230101.app279713.extra.TIMESTAMP";
    //endregion

    //region Broadcast extras
    private static final String EXTRA_ERROR_MESSAGE =
        "com.mivorio.dev230101.app279713.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES =
        "com.mivorio.dev230101.app279713.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
        "com.mivorio.dev230101.app279713.extra.TOTAL_BYTES";
    //endregion

    android.support.v4.content.LocalBroadcastManager broadcastManager;

    //region Download state
    private volatile String fromUri;
    /**
     * Timestamp of the download now running; 0 means the request had none, which makes any
     * cancel's timestamp acceptable.
     */
    private volatile long timestamp;
    /**
     * Written on the main thread by onStartCommand or onDestroy and read on the worker thread
     * after the download, hence volatile.
     */
    private volatile boolean cancelled;
    /** Set once onStartCommand has announced the cancel, so it is announced only once. */
    private volatile boolean cancelAnnounced;
    /**
     * Replaced for each download so that onStartCommand and onDestroy can pass a cancel to the
     * transfer in progress.
     */
    ProgressBroadcaster progressListener;
    //endregion

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the run as cancelled so that a download still returning afterwards reports
        // CANCELLED rather than DOWNLOADED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Returns the destination on success, or the existing file untouched when overwrite is false
     * and it already exists. It returns null for null arguments or after an IOException, once
     * ERROR has been broadcast. An IllegalArgumentException escapes when no file name can be
     * guessed.
     */
    private File downloadFile(String srcUri, String dstPath, String acceptHeader,
        Collection<String> unacceptableMimeTypes, boolean overwrite, Intent parent) {
        if (srcUri != null && dstPath != null) {
            File destFile = new File(dstPath);
            if (destFile.isDirectory()) {
                // A directory destination gets a name guessed from the URL; for example, a URL
                // ending in /b.pdf with directory /dl gives /dl/b.pdf.
                String filename = URLUtil.guessFileName(srcUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
                }
                destFile = new File(destFile, filename);
            }
            // When an existing file is kept, nothing is fetched and no DOWNLOADING broadcast is
            // sent, but onHandleIntent still reports DOWNLOADED for it.
            if (overwrite || !destFile.exists()) {
                // Keep Wi-Fi running during the download
                WifiManager wm = (WifiManager)getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "Mivorio-FileDownloader");
                try {
                    if (wl != null) {
                        // Without reference counting, the single release in the finally block
                        // frees the lock however it was acquired.
                        wl.setReferenceCounted(false);
                        try {
                            wl.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String destFilePath = destFile.getAbsolutePath();
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(
                        "com.mivorio.dev230101.app279713.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (parent != null) {
                        downloadingIntent.putExtras(parent.getExtras());
                    }
                    // These keys are added after the parent extras, so they override any
                    // same-named values. TO_PATH carries the resolved file path rather than the
                    // requested directory.
                    downloadingIntent.putExtra(EXTRA_FROM_URI, srcUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, destFilePath);
                    broadcastManager.sendBroadcast(downloadingIntent);

                    // The listener gets its own copy of the starting intent so that its PROGRESS
                    // broadcasts carry the same extras.
                    progressListener = new ProgressBroadcaster(srcUri, new Intent(parent));
                    // Blocks the worker thread until the transfer ends; cancellation reaches it
                    // only through the listener's onProgress result.
                    HttpDownloader.download(srcUri, destFile, acceptHeader,
                        unacceptableMimeTypes, progressListener);
                    return destFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(srcUri, e.getMessage(), parent);
                } finally {
                    // Runs on success, on IOException and on any other exception that escapes, so
                    // the Wi-Fi lock is never left held.
                    if (wl != null && wl.isHeld()) {
                        wl.release();
                    }
                }
            } else {
                return destFile;
            }
        }
        return null;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued intent is no download.
        if ("com.mivorio.dev230101.app279713.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which the cancel check treats as unknown.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent
            .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File destFile = downloadFile(fromUri, toPath, acceptHeader,
                unacceptableTypes, overwrite, intent);
            // Cancellation is checked first, so a download cut short reports CANCELLED even when a
            // file came back, unless onStartCommand already reported it.
            if (cancelled) {
                if (!cancelAnnounced) {
                    broadcastCancelled(fromUri, intent);
                }
            } else if (destFile != null) {
                broadcastDownloaded(fromUri, destFile.getAbsolutePath(), intent);
            }
        } else {
            // fromUri may be null here when only the destination was given.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters),
                intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // This runs on the main thread before the intent is queued, which is why a cancel
                // can take effect while the worker is busy downloading.
                if (action.equals("com.mivorio.dev230101.app279713.FileDownloader.action.CANCEL")) {
                    String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Ignore cancel requests older than the current download;
                    // accept them when either timestamp is missing
                    boolean validTimeStamp = cancelTimestamp == 0 || timestamp == 0 ||
                        cancelTimestamp >= timestamp;
                    // A cancel without a URI stops whatever is running. A non-empty URI must equal
                    // the current one, and an empty string matches nothing.
                    if (cancelFromUri == null ||
                        (cancelFromUri.length() > 0 &&
                            cancelFromUri.equals(fromUri) &&
                            validTimeStamp)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the current download's URI, which may still be null if none has
                        // started, together with the cancel intent's extras.
                        broadcastCancelled(fromUri, intent);
                        // Prevents onHandleIntent from sending a second CANCELLED broadcast when
                        // the interrupted download returns.
                        cancelAnnounced = true;
                        stopSelf();
                    }
                }
            }
        }
        // The superclass queues every intent for onHandleIntent, including cancels, which is why
        // onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloaded(String srcUri, String dstPath, Intent parent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(
            "com.mivorio.dev230101.app279713.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parent != null) {
            // Parent extras go in first, so the source and path keys below replace any same-named
            // values.
            downloadedIntent.putExtras(parent.getExtras());
        }
        downloadedIntent.putExtra(EXTRA_FROM_URI, srcUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, dstPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastError(String from, String errorMessage, Intent parent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev230101.app279713.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same layering as the other broadcasts, and also guarded against a parent that has no
        // extras.
        if (parent != null && parent.getExtras() != null) {
            errorIntent.putExtras(parent.getExtras());
        }
        errorIntent.putExtra(EXTRA_FROM_URI, from);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastCancelled(String from, Intent parent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(
            "com.mivorio.dev230101.app279713.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parent != null && parent.getExtras() != null) {
            cancelledIntent.putExtras(parent.getExtras());
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, from);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts and passes cancellation back through
     * the return value of onProgress.
     */
    private final class ProgressBroadcaster implements HttpDownloader.DownloadListener {

        /**
         * Set from the main thread by onStartCommand or onDestroy while the worker thread calls
         * onProgress.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressBroadcaster(String fromUri, Intent original) {
            this.fromUri = fromUri;
            originalIntent = original;
        }

        @Override
        public final void setTotalBytes(long value) {
            totalBytes = value;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never below 2 MiB. For example, 100 MiB gives 5 MiB,
            // while 10 MiB gives 512 KiB and is raised to 2 MiB, as is an unknown total of 0.
            return Math.max((int)(totalBytes * 0.05), 2 * 1048576);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent, and true is returned on
            // every call.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(
                    "com.mivorio.dev230101.app279713.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }
}
