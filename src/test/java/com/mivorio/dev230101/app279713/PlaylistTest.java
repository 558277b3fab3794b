/*
 * Checks what the playlist manager broadcasts and stores as the screen first expands and saves the
 * shipped playlist, then loads, refreshes, cancels or fails. A receiver registered before any
 * launch turns each broadcast into its action suffix plus any status, and the tests compare that
 * list in order. Some tests write or corrupt the saved JSON file directly, then start the screen
 * or send load and cancel intents to the manager. The persisted status comes from the manager's
 * readStatus.
 */
package com.mivorio.dev230101.app279713;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shipped playlist through Audio32851_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Lives in the app's files directory, which getFileStreamPath resolves.
     */
    private static final String FILE = "Audio32851_playlist.json";
    /**
     * Stripping this prefix and "broadcast." from the action is what turns, say, a not-loaded
     * broadcast with status NOT_FOUND into "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private static final String PREFIX = "com.mivorio.dev230101.app279713.Audio32851.PlaylistManager.";

    @Rule
    public final Phone phone = new Phone();
    /** The manager's broadcasts, as action and status. */
    private final List<String> told = new ArrayList<>();

    @Before
    public void listen() {
        // Registered after the rule's before() but ahead of any launch, so the first broadcasts of
        // a start are caught.
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio32851_PlaylistManager.INTENT_EXTRA_STATUS);
                // Assumes every caught action begins with PREFIX and "broadcast.". A shorter
                // action would make substring throw.
                told.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, Phone.filter(Audio32851_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED,
                Audio32851_PlaylistManager.BROADCAST_ACTION_NOT_LOADED,
                Audio32851_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED,
                Audio32851_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED,
                Audio32851_PlaylistManager.BROADCAST_ACTION_ERROR));
    }

    private PlaylistStatus status() {
        return Audio32851_PlaylistManager.readStatus(phone.app);
    }

    @Test
    public void opensByExpandingAndSavingThenReloadsTheSavedFile() throws Exception {
        Audio32851 screen = phone.launch();
        // With no saved file on the first start, the manager reports NOT_FOUND, then expands, then
        // saves. The exact order is checked.
        phone.until("the save", () -> told.contains("PLAYLIST_SAVED"));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", told.toString());
        String[] rows = new String[3];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextView) screen.recyclerView.getChildAt(i).findViewById(android.R.id.text1))
                    .getText().toString();
        }
        assertArrayEquals(new String[]{"Bell", "Chirp", "Buzz"}, rows);
        // The saved file is UTF-8 JSON that names the asset file of the Chirp row.
        assertTrue(new String(Files.readAllBytes(screen.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8).contains("chirp.wav"));

        told.clear();
        // recreate() replaces the activity under the same controller. The saved file now exists,
        // so the manager loads it rather than expanding.
        phone.screen.recreate();
        Audio32851 again = (Audio32851) phone.screen.get();
        phone.until("the load", () -> told.contains("PLAYLIST_LOADED"));
        Playlist loaded = ((PlaylistAdapter) again.recyclerView.getAdapter()).playlist;
        assertEquals(PlaylistStatus.FRESH, loaded.status);
        assertEquals("Buzz", loaded.getItem(2).title);
        assertEquals(AudioItem.Type.ASSET, loaded.getItem(2).type);
        assertEquals("Audio32851", again.getSupportActionBar().getSubtitle());
    }

    @Test
    public void aSavedFileOlderThanTheMaxAgeIsStale() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(phone.app);
        // Builds a playlist with this id and writes it in the manager's file format, so only the
        // timestamp needs to change.
        expander.id = "Audio32851/playlist_279713_230101_32851";
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(
                phone.app.getFileStreamPath(FILE)))) {
            new Playlist.Storage(expander.build()).write(out);
        }
        File file = phone.app.getFileStreamPath(FILE);
        // Twice the maximum age before now, so the file counts as stale whatever the constant's
        // value.
        long twoDaysAgo = System.currentTimeMillis() - 2 * Audio32851_PlaylistManager.DEFAULT_MAX_AGE;
        // Replaces only the first "timestamp" number in the JSON, leaving the rest of the file as
        // written.
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo);
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));

        phone.launch();
        phone.until("the expansion", () -> told.contains("PLAYLIST_EXPANDED"));
        // The stale file is reported first, and an expansion follows it.
        assertEquals("PLAYLIST_NOT_LOADED STALE", told.get(0));
    }

    @Test
    public void refreshExpandsAgainAndItsProgressStopsWhenExpanded() throws Exception {
        Audio32851 screen = phone.launch();
        // Waiting for SAVED keeps the refresh from overlapping the first expansion.
        phone.until("the save", () -> status() == PlaylistStatus.SAVED);
        Toolbar bar = (Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        told.clear();

        screen.onOptionsItemSelected(refresh);
        // The refresh item shows its action view as soon as it is selected and collapses it once
        // the expansion broadcast comes.
        assertTrue(refresh.isActionViewExpanded());
        phone.until("the expansion", () -> told.contains("PLAYLIST_EXPANDED"));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void cancelEndsAPendingLoad() {
        // Both starts stay queued until the first step() inside until(), which delivers the cancel
        // ahead of the load.
        phone.app.startService(new Intent(Audio32851_PlaylistManager.ACTION_CANCEL, null, phone.app,
                Audio32851_PlaylistManager.class));
        phone.app.startService(Audio32851_PlaylistManager.createLoadIntent(phone.app, FILE));
        phone.until("the error", () -> !told.isEmpty());
        // At the moment of the check, only the cancelled-load error has arrived.
        assertEquals("[ERROR CANCELLED_LOADING]", told.toString());
    }

    @Test
    public void aDamagedFileIsAnErrorAndTheNextStartShowsTheRows() throws Exception {
        // A cut-off JSON object that cannot be parsed.
        Files.write(phone.app.getFileStreamPath(FILE).toPath(), "{\"id\":".getBytes(StandardCharsets.UTF_8));
        phone.app.startService(Audio32851_PlaylistManager.createLoadIntent(phone.app, FILE));
        phone.until("the answer", () -> !told.isEmpty());
        // The parse failure is broadcast as not-loaded with ERROR_LOADING, and the same status is
        // persisted.
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", told.toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        Audio32851 screen = phone.launch();
        // Launching after the failure still ends with the three shipped rows.
        phone.until("the rows", () -> screen.recyclerView.getChildCount() == 3);
    }
}
