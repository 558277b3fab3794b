package com.mivorio.dev230101.app279713;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download in a cache file that is not the current one: the entry KEY
 * gets the file at PATH, marked downloaded, in the file named AUDIO_CACHE_FILENAME (its
 * registered map, else the file as stored, else a new one). It answers SAVED, CANCELLED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev230101.app279713.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app279713.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev230101.app279713.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev230101.app279713.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
                    map = readOrCreate(filename);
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
        Intent broadcast = answer(result);
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        send(broadcast);
    }

    private AudioCacheMap readOrCreate(String filename) throws IOException {
        try {
            return AudioCacheLoader.readMap(this, filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
