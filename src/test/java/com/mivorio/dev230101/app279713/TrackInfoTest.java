/*
 * Tests the track info action against a local HTTP server that stands in for a SHOUTcast status
 * page, and against bundled assets. Each test launches the screen only after the server is
 * running. A shared latch holds back the server's reply until the test releases it, which lets one
 * test cancel the fetch while it is still pending. Rows are chosen through Phone.pick, and results
 * are read from the latest Robolectric dialog or from fields on the activity. Two tests recreate
 * the activity to check that a pending or shown info survives.
 */
package com.mivorio.dev230101.app279713;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The track info row action, from a SHOUTcast server on this machine and from assets.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Passed to phone.pick together with the row position.
     */
    private static final int TRACK_INFO = 6;

    @Rule
    public final Phone phone = new Phone();
    private HttpServer server;
    /**
     * Each handler call blocks here until countDown, so a test decides when the server answers;
     * one count releases every waiting request.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private Audio32851 screen;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through
        // getAddress().getPort() when they build item URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The item URLs end in /stream, yet the song text that the tests assert appears only in
        // this reply, so the fetch must reach this path.
        server.createContext("/7.html", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Read as SHOUTcast's seven fields, this gives 12 current listeners, status 1, 40
            // peak, 100 max, 9 unique, 128 bitrate, and a title that itself contains a comma, so
            // the title must keep everything after the sixth comma.
            byte[] body = "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            // The exact length sends the body with a fixed Content-Length instead of chunked
            // encoding.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Launching comes after server.start, so a fetch never targets a port that is not yet
        // listening.
        screen = phone.launch();
        // The tests rely on the playlist settling at three rows; picking row 0 then selects the
        // "Bell" asset.
        phone.until("the list", () -> screen.recyclerView.getChildCount() == 3);
    }

    @After
    public void close() {
        // Releases any handler still blocked in await, for tests that never counted down, before
        // stop(0) stops the server without waiting.
        answer.countDown();
        server.stop(0);
    }

    /**
     * Null picks row 0. Otherwise the item is appended to the adapter's playlist and size() - 1 is
     * read after the add, so it is the new item's index.
     */
    private void showInfo(AudioItem item) {
        Playlist playlist = ((PlaylistAdapter) screen.recyclerView.getAdapter()).playlist;
        if (item != null) {
            playlist.items.add(item);
        }
        phone.pick(screen.recyclerView, item != null ? playlist.size() - 1 : 0, TRACK_INFO);
    }

    private void untilInfoDialog() {
        // Requiring title_text keeps a progress dialog, which becomes the latest dialog first,
        // from satisfying the wait.
        phone.until("the info dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aLiveStreamShowsItsSongAndListeners() {
        // Counting down first makes the server answer as soon as the request arrives.
        answer.countDown();
        showInfo(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
                "Radio", "", AudioItem.Type.LIVE_STREAM));
        untilInfoDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.title_text).endsWith("Band - Song, live"));
        String shoutcast = text(dialog, R.id.shoutcast_text);
        // The expected string is built from 12 and 9, the first and fifth fields of the reply.
        assertTrue(shoutcast, shoutcast.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(shoutcast.contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertTrue(shoutcast.contains(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void anAssetShowsItsTitleAndDescriptionOnly() {
        showInfo(null);
        untilInfoDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bell", text(dialog, R.id.title_text));
        assertEquals("A fading bell tone", text(dialog, R.id.description_text));
        // An asset shows no artist, album, year or SHOUTcast views; each of these must be
        // something other than VISIBLE.
        for (int id : new int[]{R.id.artist_heading, R.id.album_text, R.id.year_line, R.id.shoutcast_text}) {
            assertFalse(shown(dialog, id));
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheErrorDialog() {
        // No asset with this name exists, so the error message is expected to name the item's
        // title, "Missing".
        showInfo(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET));
        phone.until("the error dialog", () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals(screen.getString(R.string.metadata_status_file_exception, "Missing"),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() throws Exception {
        // The latch is still closed, so the request hangs and the progress dialog stays up while
        // the test cancels it.
        showInfo(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
                "Radio", "", AudioItem.Type.LIVE_STREAM));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The cancel comes before the reply is released, so the fetch is abandoned while its
        // request is still open.
        progress.cancel();
        phone.step();
        answer.countDown();
        // Gives the server thread and the background fetch time to finish off the main looper
        // before the next step runs any posted result.
        Thread.sleep(200);
        phone.step();
        // The latest dialog must still be the cancelled progress dialog, which means no info
        // dialog was opened after the cancel.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aPendingAssetInfoIsFetchedByTheRestoredProgressBeforeThePlaylistLoads() {
        showInfo(null);
        // Recreating here, before the info dialog appears, leaves the fetch pending across the
        // recreation.
        phone.screen.recreate();
        Audio32851 again = (Audio32851) phone.screen.get();
        // What Activity.restoreManagedDialogs does on a phone, and Robolectric's showDialog skips.
        again.onPrepareDialog(3, again.onCreateDialog(3));
        // The restored progress dialog must start the fetch itself, because the asset row is not
        // picked again on the new activity.
        phone.until("the info", () -> again.showingTrackInfo);
        assertEquals("Bell", again.trackTitleInfo);
    }

    @Test
    public void theInfoSurvivesRecreation() {
        showInfo(null);
        untilInfoDialog();
        // The info dialog is already showing, so recreation must carry showingTrackInfo and the
        // title over to the new activity.
        phone.screen.recreate();
        phone.step();
        Audio32851 again = (Audio32851) phone.screen.get();
        assertTrue(again.showingTrackInfo);
        assertEquals("Bell", again.trackTitleInfo);
        // The rebuilt dialog has to show the asset description again, not just keep the flag.
        assertEquals("A fading bell tone", text(ShadowDialog.getLatestDialog(), R.id.description_text));
    }
}
