/*
 * Runs one load per intent on the IntentService thread. readMap opens the private file and
 * AudioCacheMap.read parses it; unless the service was stopped meanwhile, the map is then
 * registered so that getCacheMap finds it by name. Every outcome, failure included, ends in
 * exactly one broadcast that echoes the file name and MERGE_AND_DELETE, so the receiver can match
 * it to its request.
 */
package com.mivorio.dev230101.app279713;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private storage into an AudioCacheMap, registers it with
 * AudioCacheService under the file's name and answers LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = readMap(this, filename);
            // A map read after the service was stopped is dropped rather than registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        send(answer(result)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }

    /**
     * A missing file throws FileNotFoundException.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        // The try-with-resources closes the stream whether read returns or throws.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        }
    }
}
