/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * its playlist folder and a RingtoneManager type, calls setSound, and answers over
 * LocalBroadcastManager. setSound maps the type to a shared folder and builds the MediaStore row.
 * It opens the track through openTrack (an asset or the audio cache's file) and writes a copy:
 * through MediaStore on Android 10 and later, or as a plain file before that. It then makes the
 * new row the default sound. Any IOException along the way turns the answer into the error
 * broadcast.
 */
package com.mivorio.dev230101.app279713;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the shared
 * Ringtones, Notifications or Alarms folder, registers the copy with MediaStore for that type and
 * hands it to RingtoneManager. Answers RINGTONE_SET with the new sound's URI, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String BASE = "com.mivorio.dev230101.app279713.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = BASE + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = BASE + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = BASE + "RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = BASE + "RINGTONE_URI";
    static final String BROADCAST_RINGTONE_SET = BASE + "RINGTONE_SET";
    static final String BROADCAST_ERROR = BASE + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error answer and is replaced only after setSound returns, so any
        // IOException leaves the error in place.
        Intent result = new Intent(BROADCAST_ERROR);
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_URI, uri.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Both answers carry the default category and the requested type, so a receiver can tell
        // which kind of sound the result is for.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.uri == null) {
            throw new IOException("No track to set");
        }
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            // Any type other than notification or alarm is copied into the Ringtones folder.
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        // The copy is named after the last path segment of the track's URI, for example tone.mp3
        // for .../sounds/tone.mp3. The MIME type is guessed from that name's extension and is null
        // when the extension is unknown.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For the ringtone, notification and alarm types exactly one of these three flags is true,
        // and any other type sets none; IS_MUSIC false keeps the copy from being flagged as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        // The track is opened first, so a track that can't be read leaves no empty sound behind.
        try (InputStream track = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore owns the shared folders: it makes the file, and the track is written
                // through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // If MediaStore refuses the row, nothing is written, and the null URI is reported
                // once the input has been closed.
                if (uri != null) {
                    copy(track, getContentResolver().openOutputStream(uri));
                }
            } else {
                // Before Android 10 the file is written into the public folder first, then
                // registered by its absolute path in DATA.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File target = new File(dir, name);
                copy(track, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
        }
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        // Reached only after the copy has finished and the input has been closed.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    private void copy(InputStream track, OutputStream target) throws IOException {
        // The output is closed here whether the copy ends or throws; the input stays with the
        // caller's try.
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            // Reads until end of stream, which read reports as -1.
            for (int n; (n = track.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * The asset in the playlist's folder, or the file that the audio cache holds for the track.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        // A non-asset track can be copied only once the audio cache holds a file for its URI.
        File cached = AudioCacheMap.getCachedFile(item.uri);
        if (cached == null) {
            throw new IOException("Not downloaded: " + item.uri);
        }
        return new FileInputStream(cached);
    }
}
