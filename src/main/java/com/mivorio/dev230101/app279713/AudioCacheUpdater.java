/*
 * Ignores every action other than SET_DOWNLOADED, sending no broadcast for them. It finds a map
 * for the target file, marks the key downloaded with the path's last segment as its file name, and
 * writes the whole map back before answering.
 */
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

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "ERROR";
        // A missing file name, key or path skips all work and answers ERROR.
        if (filename != null && key != null && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // A registered map is changed in place, so whoever holds it sees the new entry
                    // at once; a map read from disk or made new is not registered here.
                    map = readOrCreate(filename);
                }
                // Only the last segment is kept: a path ending in /abc_song.mp3 stores
                // abc_song.mp3, so getPath finds the file only if it sits in AudioCacheMap's
                // directory.
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // When cancelled, a registered map has already been changed in memory, but nothing
                // is written.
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
            // All request extras are copied back, so the receiver gets KEY, PATH and the file name
            // along with the result.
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
