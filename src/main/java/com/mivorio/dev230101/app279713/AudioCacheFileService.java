/*
 * Gives each cache worker three things: a foreground notification on creation, a cancelled flag
 * raised in onDestroy, and broadcast names built from the service name. Subclasses do their work
 * in onHandleIntent on the IntentService worker thread and check cancelled before committing. They
 * then build the reply with answer(), add extras and pass it to send().
 */
package com.mivorio.dev230101.app279713;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The base of the services that read and write the audio cache files on a worker thread. Each
 * answers with a local broadcast named after the service and the result, such as
 * ...AudioCacheLoader.broadcast.LOADED.
 */
abstract class AudioCacheFileService extends IntentService {
    private final String broadcastPrefix;
    /** Set when the service is stopped while it works. */
    protected volatile boolean cancelled;

    AudioCacheFileService(String name) {
        super(name);
        // For the name "AudioCacheSaver" the prefix ends in ".AudioCacheSaver.broadcast.", so
        // answer("SAVED") gives an action ending in ".AudioCacheSaver.broadcast.SAVED".
        broadcastPrefix = "com.mivorio.dev230101.app279713." + name + ".broadcast.";
    }

    /**
     * The saver and updater are started as foreground services, so each enters the foreground at
     * once, on the "audio_cache" channel that AudioCacheService makes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_cache_file_notification))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that an onHandleIntent still running on the worker thread
        // can see it; volatile makes the write visible across threads.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Sends the result broadcast; the caller adds its extras to the returned intent first.
     */
    Intent answer(String result) {
        Intent broadcast = new Intent(broadcastPrefix + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
