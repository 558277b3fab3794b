/*
 * Saves one registered map per intent on the IntentService thread. The map is looked up by the
 * file name in the request and written with writeMap, and then one broadcast carries the outcome.
 */
package com.mivorio.dev230101.app279713;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that file of the app's private
 * storage, and answers SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the answer when no map is registered under the name or when the write throws
        // IOException.
        String result = "ERROR";
        if (map != null) {
            try {
                writeMap(this, filename, map);
                // A stop during the write still leaves the file written; only the answer changes
                // to CANCELLED.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        send(answer(result).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }
}
