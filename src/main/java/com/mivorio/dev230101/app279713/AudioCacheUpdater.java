package com.mivorio.dev230101.app279713;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download in a cache file that is not the current one: the entry KEY
 * gets the file at PATH, marked downloaded, in the file named AUDIO_CACHE_FILENAME (its
 * registered map, else the file as stored, else a new one). It answers SAVED, CANCELLED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev230101.app279713.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev230101.app279713.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app279713.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev230101.app279713.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev230101.app279713.extra.PATH";

    /** Set when the service is stopped while it works. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        if (filename != null && key != null && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = readMap(filename);
                }
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheSaver.writeMap(this, filename, map);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private AudioCacheMap readMap(String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
