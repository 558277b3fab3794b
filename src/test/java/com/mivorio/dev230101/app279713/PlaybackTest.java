/*
 * Checks that the screen's list, transport buttons, repeat control and menu drive
 * SoundboardService, and that its state shows on screen. open() launches through Phone, waits for
 * the three shipped rows, and takes the service instance that Phone both binds and starts. The
 * helpers tap a row and wait for playback, click a button and step, fetch a toolbar menu item, and
 * read the status text. Each test then checks the service's index and state, toasts, preferences
 * or view holders.
 */
package com.mivorio.dev230101.app279713;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback in SoundboardService from the screen's list and controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public final Phone phone = new Phone();
    private Audio32851 screen;
    private SoundboardService service;

    @Before
    public void open() throws Exception {
        screen = phone.launch();
        // The rows appear only after the playlist manager answers in the background, so the test
        // waits rather than stepping once.
        phone.until("the list", () -> screen.recyclerView.getChildCount() == 3);
        // This is the instance the screen is bound to, because before() registered its binder.
        service = phone.service(SoundboardService.class);
    }

    private void tapRow(int row) {
        screen.recyclerView.getChildAt(row).performClick();
        // getChildAt matches the row's position only while the list is scrolled to the top.
        // Playback starts only after step() delivers the start, so the helper waits.
        phone.until("playing", () -> service.isPlaying());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // The click may post a start or a broadcast, and the step delivers it.
        phone.step();
    }

    private MenuItem option(int id) {
        // The screen's options menu lives on the appcompat toolbar with this id.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    private String statusText() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void tappingARowPlaysThatTrackAndNamesIt() {
        tapRow(1);
        assertEquals("Chirp", service.getCurrentItem().title);
        assertEquals(1, service.getCurrentIndex());
        assertEquals("Chirp", statusText());
        // The seek bar takes its maximum from the 1000 ms duration that Phone's media info
        // reports.
        assertEquals(Phone.SOUND_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void transportButtonsReachTheServiceWhileItPlaysThisPlaylist() {
        tapRow(0);
        click(R.id.next);
        phone.until("the next track", () -> service.isPlaying() && service.getCurrentIndex() == 1);
        click(R.id.prev);
        phone.until("the previous track", () -> service.isPlaying() && service.getCurrentIndex() == 0);
        click(R.id.pause);
        // A pause takes effect within the step after the click, so no waiting is needed.
        assertTrue(service.isPaused());
        click(R.id.play);
        phone.until("playing again", () -> service.isPlaying());
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(screen.getString(R.string.no_track), statusText());
    }

    @Test
    public void withoutTheServiceOnThisPlaylistPrevAndNextMoveTheSelection() {
        // The adapter's playlist is kept before the service is given a different one, so the
        // buttons no longer address the service and act on the selection instead.
        Playlist playlist = ((PlaylistAdapter) screen.recyclerView.getAdapter()).playlist;
        service.setPlaylist(new Playlist("another", "Another"));
        click(R.id.next);
        assertEquals(0, playlist.getCurrentIndex());
        // Two steps back from 0 end at 1 in a list of three, so the first step wrapped around to
        // 2.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(1, playlist.getCurrentIndex());
        // The service was never started by these clicks.
        assertTrue(service.isStopped());
    }

    @Test
    public void previousWithoutAPlaylistShowsTheToast() throws Exception {
        // after() destroys the screen and services that open() made, and the rule calls it again
        // when the test ends. The relaunch below then starts from a reset playlist.
        phone.after();
        Audio32851_PlaylistManager.setCurrentPlaylist(null);
        // A manager that still runs leaves the screen without a playlist until it answers.
        screen.getSharedPreferences("com.mivorio.dev230101.app279713.Audio32851.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // No step or wait follows, so the click comes while the screen still has no playlist.
        screen = phone.launch();
        screen.findViewById(R.id.prev).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesAndIsKeptAndChecked() {
        // The three arrays advance together: the i-th click must show toasts[i], store modes[i]
        // and check items[i], in the order one track, all tracks, off.
        String[] toasts = {screen.getString(R.string.repeating_current_song),
                screen.getString(R.string.repeating_all_songs), screen.getString(R.string.repeat_is_off)};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Toolbar bar = (Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The mode is kept as its enum name under REPEAT_MODE in the named preferences file.
            assertEquals(modes[i].name(), screen.getSharedPreferences(
                    "com.mivorio.dev230101.app279713.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
            Menu menu = bar.getMenu();
            // Called directly, since nothing in the test prompts the menu to be prepared again
            // after the click.
            screen.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(items[i]).isChecked());
        }
        screen.onOptionsItemSelected(bar.getMenu().findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void atATracksEndOneTrackRepeatsAndAllTracksWraps() {
        // One click sets ONE_TRACK before the last row, index 2, is tapped.
        click(R.id.indicator_repeat);
        tapRow(2);
        // Moves the main looper clock 100 ms past the 1000 ms track, so its completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Phone.SOUND_MS + 100));
        phone.until("the replay", () -> service.isPlaying());
        assertEquals(2, service.getCurrentIndex());

        click(R.id.indicator_repeat);
        // The second click sets ALL_TRACKS, so the end of track 2 wraps to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Phone.SOUND_MS + 100));
        phone.until("the first track", () -> service.isPlaying() && service.getCurrentIndex() == 0);

        click(R.id.indicator_repeat);
        // The third click turns repeat off. When track 0 ends, the service stops instead of going
        // on to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Phone.SOUND_MS + 100));
        phone.step();
        assertTrue("a tapped track plays alone", service.isStopped());
    }

    @Test
    public void pauseIfPlayingSendsThePausedItemAndPlayIfPausedResumesIt() {
        final List<AudioItem> paused = new ArrayList<>();
        // Records the item carried by each paused broadcast, to count them and check which item
        // they name.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                paused.add(intent.<AudioItem>getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM));
            }
        }, Phone.filter(AudioService.BROADCAST_PAUSED));
        tapRow(0);
        // Sent straight to AudioService, not through a screen control. step() delivers it to the
        // instance that Phone keeps for that class.
        screen.startService(new Intent(AudioService.ACTION_PREFIX + "PAUSE_IF_PLAYING", null, screen,
                AudioService.class));
        phone.step();
        assertTrue(service.isPaused());
        assertEquals(1, paused.size());
        // Row 0 of the shipped playlist is Bell.
        assertEquals("Bell", paused.get(0).title);

        screen.startService(new Intent(AudioService.ACTION_PREFIX + "PLAY_IF_PAUSED", null, screen,
                AudioService.class).putExtra(AudioService.EXTRA_AUDIO_ITEM, paused.get(0)));
        phone.step();
        assertTrue(service.isPlaying());
        // assertSame checks identity, so the current item must be the very object held at index 0,
        // not just an item with the same title.
        assertSame(AudioService.playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void goToCurrentSoundScrollsToThePlayingRowOrSaysNoneIsPlaying() {
        // Nothing has played yet, so the menu item answers with a toast.
        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        Playlist playlist = ((PlaylistAdapter) screen.recyclerView.getAdapter()).playlist;
        // Appends 30 items that cycle through the first three, making 33 rows. The last row, 32,
        // holds the item at index 29 % 3 = 2.
        for (int i = 0; i < 30; i++) {
            playlist.items.add(playlist.getItem(i % 3));
        }
        screen.recyclerView.getAdapter().notifyDataSetChanged();
        // The row must be laid out before its view holder can be clicked.
        screen.layoutManager.scrollToPosition(32);
        phone.step();
        screen.recyclerView.findViewHolderForAdapterPosition(32).itemView.performClick();
        phone.until("playing", () -> service.isPlaying());
        screen.layoutManager.scrollToPosition(0);
        phone.step();
        // Back at the top, row 32 has no view holder. The check that follows therefore shows that
        // the menu item scrolled to it.
        assertNull(screen.recyclerView.findViewHolderForAdapterPosition(32));

        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        phone.step();
        assertNotNull(screen.recyclerView.findViewHolderForAdapterPosition(32));
        // Only the earlier toast was counted, so going to a playing row shows none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackAndNextPlaysTheFollowingOne() {
        tapRow(1);
        // The adapter gets a new playlist object on refresh, and the wait below compares identity
        // against this one.
        Playlist before = ((PlaylistAdapter) screen.recyclerView.getAdapter()).playlist;
        screen.onOptionsItemSelected(option(R.id.refresh));
        phone.until("the new playlist", () -> ((PlaylistAdapter) screen.recyclerView.getAdapter()).playlist != before);
        assertEquals(1, service.getCurrentIndex());
        // Row 1 of the new list is marked activated as the one that is playing.
        assertTrue(screen.recyclerView.getChildAt(1).isActivated());
        click(R.id.next);
        phone.until("the next track", () -> service.isPlaying() && service.getCurrentIndex() == 2);
    }
}
