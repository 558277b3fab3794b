/*
 * Checks the context-menu path that makes a playlist row the ringtone, notification or alarm
 * sound. open() listens for SetRingtoneService's result and error broadcasts, grants storage
 * write, and launches the screen. Phone's longPress and pick read and tap the menu groups. The
 * tests then check the offered groups, the intent recorded for SetRingtoneService, the default
 * alarm URI and its bytes, and the refusals and failures that start nothing or leave no media row.
 */
package com.mivorio.dev230101.app279713;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A row as ringtone, notification or alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Context menu group ids as passed to pick(), matching the first three entries that
     * longPress() returns for a row.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    @Rule
    public final Phone phone = new Phone();
    /**
     * Holds each result or error broadcast from SetRingtoneService, in arrival order.
     */
    private final List<Intent> told = new ArrayList<>();
    private Audio32851 screen;

    @Before
    public void open() throws Exception {
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent);
            }
        }, Phone.filter(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR));
        // With storage write already granted, picking a sound goes ahead without asking for it at
        // run time.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = phone.launch();
        phone.until("the list", () -> screen.recyclerView.getChildCount() == 3);
    }

    @Test
    public void aRowOffersTheSoundsPlayRewindAndTrackInfo() {
        // The exact groups and their order for the first row on the default shadow device, which
        // reports telephony.
        assertEquals("[1, 2, 3, 14, 18, 6]", phone.longPress(screen.recyclerView, 0).toString());
    }

    @Test
    public void withBothPermissionsAlarmMakesTheTrackTheDefaultAlarmSound() throws Exception {
        phone.pick(screen.recyclerView, 1, ALARM);
        // peek leaves the intent queued, so the later until() still delivers it through step().
        Intent started = shadowOf(phone.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // The extra carries 4, RingtoneManager.TYPE_ALARM, while the menu group for the alarm is
        // 3.
        assertEquals(4, started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Chirp", started.<AudioItem>getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM).title);

        phone.until("the sound", () -> !told.isEmpty());
        // The broadcast names the new sound's URI, which must now be the default alarm and hold an
        // exact copy of the row's asset.
        Uri sound = Uri.parse(told.get(0).getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_ALARM));
        try (InputStream copy = phone.app.getContentResolver().openInputStream(sound);
             InputStream asset = phone.app.getAssets().open("sounds/chirp.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void withoutWriteSettingsTheRationaleComesFirst() {
        // The write-settings app op is denied for this app's uid and package, so picking a sound
        // shows the rationale dialog and starts no service.
        shadowOf((AppOpsManager) phone.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), phone.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        phone.pick(screen.recyclerView, 0, NOTIFICATION);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(phone.app).peekNextStartedService());
    }

    @Test
    public void aLiveStreamIsRefused() {
        ((PlaylistAdapter) screen.recyclerView.getAdapter()).playlist.items.add(
                new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.Type.LIVE_STREAM));
        // The added item becomes row 3, after the three shipped rows. longPress() lays it out
        // before pressing it.
        phone.pick(screen.recyclerView, 3, NOTIFICATION);
        // The refusal toast formats the name of the chosen sound type into its text.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(phone.app).peekNextStartedService());
    }

    @Test
    public void aDeviceWithoutTelephonyIsNotOfferedTheRingtone() {
        // With no phone type, group 1 drops out and the other groups keep their order.
        shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("[2, 3, 14, 18, 6]", phone.longPress(screen.recyclerView, 0).toString());
    }

    @Test
    public void aTrackThatCannotBeOpenedLeavesNoSoundBehind() {
        ((PlaylistAdapter) screen.recyclerView.getAdapter()).playlist.items.add(
                new AudioItem("http://127.0.0.1:1/remote.mp3", "Remote", "", AudioItem.Type.REMOTE));
        // The added remote item is row 3, and the test expects the attempt to open it to fail.
        phone.pick(screen.recyclerView, 3, ALARM);
        phone.until("the answer", () -> !told.isEmpty());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, told.get(0).getAction());
        try (Cursor sounds = phone.app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // After the error, the external audio table in MediaStore has no rows.
            assertEquals(0, sounds.getCount());
        }
    }
}
