/*
 * Robolectric tests of the audio cache. Each test launches the soundboard screen, appends a remote
 * track as row 3, and drives downloads through the row's context actions, FileDownloader intents
 * or AudioCacheService calls. An HttpServer on a free loopback port serves SOUND. For paths
 * starting /page it serves text/html, and for /slow it sends a body that stops after the first
 * part until the release latch opens; one test instead uses a raw socket to reset a download
 * mid-body. A local-broadcast receiver records the cache service's broadcasts in told, and the
 * tests wait on those or on cache state through Phone.until.
 */
package com.mivorio.dev230101.app279713;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Downloads into the audio cache, from a server on this machine, and the cache files.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Filled in open with each index's low byte, so the bytes repeat every 256; for example,
     * SOUND[300] is 44.
     */
    private static final byte[] SOUND = new byte[3000];
    /**
     * Group numbers passed to Phone.pick and compared with the numbers Phone.longPress reports for
     * a row's menu.
     */
    private static final int DOWNLOAD = 12;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int DELETE = 19;

    @Rule
    public final Phone phone = new Phone();
    private HttpServer server;
    /**
     * Holds /slow responses and the cutting server mid-body until a test or close counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The Accept header of every request the HttpServer receives, in order.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    /** The cache service's broadcasts, by the last word of their action. */
    private final List<String> told = new ArrayList<>();
    private Audio32851 screen;
    private AudioCacheService cache;

    @Before
    public void open() throws Exception {
        // Port 0 picks a free loopback port, which is read back through server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // For /slow the declared length is 10 × 3000 = 30,000 bytes while only 3,000 are
            // written before the handler waits, so the download stays in progress.
            exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 10 * SOUND.length : SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
                out.flush();
                if (path.startsWith("/slow")) {
                    release.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        for (int i = 0; i < SOUND.length; i++) {
            SOUND[i] = (byte) i;
        }
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the last dot, for example DOWNLOADED, which is what the
                // tests look for.
                told.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }, Phone.filter(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_DOWNLOADING));
    }

    @After
    public void close() {
        // Opens the latch first so that handler threads blocked on it finish before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    /** Opens the screen with a remote track of the test server as its fourth row. */
    private String launchWithRemoteTrack(String path) throws Exception {
        return launchWithRemoteTrack(server.getAddress().getPort(), path);
    }

    private String launchWithRemoteTrack(int port, String path) throws Exception {
        screen = phone.launch();
        phone.until("the list", () -> screen.recyclerView.getChildCount() == 3);
        cache = phone.service(AudioCacheService.class);
        // Built with the given port so a test can point at the HttpServer or at its own socket.
        String uri = "http://127.0.0.1:" + port + path;
        ((PlaylistAdapter) screen.recyclerView.getAdapter()).playlist.items.add(
                new AudioItem(uri, "Remote", "", AudioItem.Type.REMOTE));
        return uri;
    }

    private void rowAction(int group, int track) {
        // The step lets the work started by the pick run before the caller checks state.
        phone.pick(screen.recyclerView, track, group);
        phone.step();
    }

    /** The downloader's cancel request for the URI. */
    private Intent cancel(String uri) {
        // Addresses FileDownloader directly, with its CANCEL action and the URI in EXTRA_FROM_URI.
        return new Intent("com.mivorio.dev230101.app279713.FileDownloader.action.CANCEL", null, phone.app,
                FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    private void download(String uri) {
        rowAction(DOWNLOAD, 3);
        // Waits for any DOWNLOADED broadcast, whatever URI it concerns.
        phone.until("the download", () -> told.contains("DOWNLOADED"));
    }

    @Test
    public void theDownloadRowActionStoresTheFileAndMarksItDownloaded() throws Exception {
        String uri = launchWithRemoteTrack("/tone.mp3");
        download(uri);
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        // The stored file must match the served bytes exactly.
        assertArrayEquals(SOUND, Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
        assertEquals("audio/*", acceptHeaders.get(0));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAfterTheDownload() throws Exception {
        String uri = launchWithRemoteTrack("/tone.mp3");
        rowAction(DOWNLOAD_AND_PLAY, 3);
        SoundboardService player = phone.service(SoundboardService.class);
        phone.until("the play", () -> player.isPlaying());
        assertEquals("Remote", player.getCurrentItem().title);
        // Not streaming shows that the service played the cached file rather than the URI.
        assertFalse(player.isStreaming());
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void aRefusedMimeTypeEndsInError() throws Exception {
        // /page.mp3 is served as text/html, a type the cache refuses despite the .mp3 name.
        String uri = launchWithRemoteTrack("/page.mp3");
        rowAction(DOWNLOAD, 3);
        phone.until("the error", () -> cache.getItem(uri).status == CacheItem.Status.ERROR);
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void aDownloadCutOffMidBodyLeavesNoFileAndIsNotDownloaded() throws Exception {
        // A server that resets the connection a quarter into the body, once the test says so.
        ServerSocket cutting = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket socket = cutting.accept()) {
                socket.getInputStream().read(new byte[4096]);
                OutputStream out = socket.getOutputStream();
                // Declares 4 × 3000 = 12,000 bytes but sends only the first 3,000 before waiting.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: "
                        + 4 * SOUND.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(SOUND);
                out.flush();
                release.await();
                // A linger time of 0 makes the close at the end of the try send a reset instead of
                // a normal end of stream.
                socket.setSoLinger(true, 0);
            } catch (IOException | InterruptedException e) {
                throw new AssertionError(e);
            }
        }).start();
        String uri = launchWithRemoteTrack(cutting.getLocalPort(), "/cut.mp3");
        rowAction(DOWNLOAD, 3);
        // Waits until the partial file holds exactly the 3,000 bytes sent, so the cut comes
        // mid-body.
        phone.until("a quarter of the file", () -> new File(cache.getItemPath(uri)).length() == SOUND.length);
        release.countDown();
        phone.until("the error", () -> cache.getItem(uri).status == CacheItem.Status.ERROR);
        // A failed download must delete its partial file rather than leave it for a later play.
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void aDownloadRefusedWithoutNetworkLeavesTheNextOneToSaveTheCache() throws Exception {
        String uri = launchWithRemoteTrack("/tone.mp3");
        ConnectivityManager connectivity =
                (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the first download request is refused; the network is restored
        // before the second.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        rowAction(DOWNLOAD, 3);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        download(uri);
        // The second, successful download must still end with the cache being saved.
        phone.until("the save", () -> told.contains("SAVED"));
    }

    @Test
    public void aCancelForThisDownloadEndsItAndAnOlderOneIsIgnored() throws Exception {
        String uri = launchWithRemoteTrack("/slow.mp3");
        rowAction(DOWNLOAD, 3);
        phone.until("downloading", () -> told.contains("DOWNLOADING"));

        // A cancel stamped 1, older than the running download, must leave it DOWNLOADING.
        phone.app.startService(cancel(uri).putExtra("com.mivorio.dev230101.app279713.extra.TIMESTAMP", 1L));
        phone.step();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(uri).status);

        // The row's cancel action must end the download at once, without waiting for the held-open
        // body.
        rowAction(CANCEL_DOWNLOAD, 3);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
    }

    @Test
    public void aCancelForAnotherUriLeavesTheQueuedDownloadsWithoutAnError() throws Exception {
        String uri = launchWithRemoteTrack("/slow.mp3");
        String other = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
        rowAction(DOWNLOAD, 3);
        phone.until("downloading", () -> told.contains("DOWNLOADING"));
        told.clear();
        // The cancel for other is sent before other is queued behind the held /slow download.
        phone.app.startService(cancel(other));
        cache.download(other, false, false, null);
        // Opening the latch lets /slow finish so that the queued download can run.
        release.countDown();
        phone.until("the other download", () -> cache.isCached(other));
        // told was cleared after DOWNLOADING, so any ERROR here would come from the cancel or from
        // the queued download.
        assertFalse(told.contains("ERROR"));
    }

    @Test
    public void aRemoteRowOffersDownloadThenDeleteWhichRemovesTheFile() throws Exception {
        String uri = launchWithRemoteTrack("/tone.mp3");
        // longPress returns the numbers of the menu items offered for row 3.
        List<Integer> offered = phone.longPress(screen.recyclerView, 3);
        assertTrue(offered.contains(DOWNLOAD) && !offered.contains(DELETE));
        download(uri);
        offered = phone.longPress(screen.recyclerView, 3);
        assertTrue(offered.contains(DELETE) && !offered.contains(DOWNLOAD));
        File file = new File(cache.getItemPath(uri));
        rowAction(DELETE, 3);
        phone.until("the deletion", () -> told.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // Deleting returns the item to READY instead of removing it from the cache map.
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
    }

    @Test
    public void aSavedCacheReadsBackInANewService() throws Exception {
        String uri = launchWithRemoteTrack("/tone.mp3");
        download(uri);
        phone.until("the save", () -> told.contains("SAVED"));
        // The save ran as a foreground service, since it posted a foreground notification.
        assertNotNull(shadowOf(phone.service(AudioCacheSaver.class)).getLastForegroundNotification());
        // Clears the map registered under the file name, so the fresh service's load must come
        // from what was saved.
        AudioCacheService.registerMap("audio_cache.dat", null);

        // A second AudioCacheService, created outside the screen and driven by hand.
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService fresh = controller.get();
        told.clear();
        // Delivered as a start command with no flags and start id 1.
        controller.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat")).startCommand(0, 1);
        phone.until("the load", () -> told.contains("LOADED"));
        assertTrue(fresh.isCached(uri));
        // Both services resolve the URI to the same file path.
        assertEquals(cache.getItemPath(uri), fresh.getItemPath(uri));
        controller.destroy();
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        String uri = launchWithRemoteTrack("/tone.mp3");
        File target = new File(phone.app.getCacheDir(), "other.mp3");
        // Starts FileDownloader without going through the cache service, naming a target path and
        // a different cache file for the record.
        phone.app.startService(new Intent(phone.app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, target.getPath())
                .putExtra("com.mivorio.dev230101.app279713.extra.AUDIO_CACHE_FILENAME", "Other_cache.dat"));
        phone.until("the download", () -> told.contains("DOWNLOADED"));
        // Read straight from Other_cache.dat, the record holds only the target's file name, not
        // its path.
        AudioCacheMap other = AudioCacheLoader.readMap(phone.app, "Other_cache.dat");
        assertTrue(other.isCached(uri));
        assertEquals("other.mp3", other.getItem(uri).fileName);
        // The shared cache must not learn of this download at all.
        assertFalse(cache.hasItem(uri));
    }

    @Test
    public void theScreensOwnCacheFileIsMergedIntoTheSharedOne() throws Exception {
        // Writes a map under Audio32851_cache.dat before launch, holding one cached URI.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setFilename("http://example.invalid/a.mp3", "a.mp3");
        own.setCached("http://example.invalid/a.mp3", true);
        AudioCacheSaver.writeMap(phone.app, "Audio32851_cache.dat", own);

        launchWithRemoteTrack("/tone.mp3");
        // Launching the screen loads the shared cache, which must take in the entries of this
        // older file.
        phone.until("the merge", () -> told.contains("LOADED"));
        assertTrue(cache.isCached("http://example.invalid/a.mp3"));
        // The service keeps audio_cache.dat as its file after the merge.
        assertEquals("audio_cache.dat", cache.currentFilename);
        phone.until("the old file's deletion",
                () -> !phone.app.getFileStreamPath("Audio32851_cache.dat").exists());
        // Once the merged file is deleted, the service records it as not found.
        assertTrue(AudioCacheService.isNotFound(phone.app, "Audio32851_cache.dat"));
    }

    @Test
    public void theSyncTaskMarksAnItemWhoseFileHasGoneAsNotDownloaded() throws Exception {
        String uri = launchWithRemoteTrack("/tone.mp3");
        download(uri);
        // The cached file is deleted without telling the service, so the map still says cached.
        assertTrue(new File(cache.getItemPath(uri)).delete());
        // A LOADED broadcast from outside starts the sync task, which checks the files against the
        // map.
        LocalBroadcastManager.getInstance(phone.app).sendBroadcast(
                new Intent(AudioCacheService.BROADCAST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        phone.until("the sync", () -> !cache.isCached(uri));
    }
}
