/*
 * Keeps a map of cached audio items for one current cache file and drives separate worker services
 * that download files, load and save maps, and update other cache files. Requests arrive through
 * onStartCommand actions or the CacheController methods. The service starts a worker with an
 * intent and records which filename is loading or saving, so a second request for the same name is
 * skipped. Workers answer with local broadcasts that four inner receivers handle: they update item
 * state, count finished downloads and rebroadcast results under this service's own action names. A
 * static registry shares maps by cache filename, and downloads hold the service in the foreground
 * until the active count reaches zero, when a changed map is saved.
 */
package com.mivorio.dev230101.app279713;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    /**
     * Prefix for this service's action and broadcast names; EXTRA_BASE below prefixes every extra
     * key, so both sides must use these constants rather than literal strings.
     */
    private static final String BASE = "com.mivorio.dev230101.app279713.AudioCache";
    private static final String EXTRA_BASE = "com.mivorio.dev230101.app279713.extra";
    // Broadcast action to indicate if downloading completed.
    public static final String BROADCAST_DOWNLOADED = BASE + ".broadcast.DOWNLOADED";
    /**
     * Sent by download when the item is already cached and its file still exists on disk; carries
     * the key in EXTRA_FROM_URI and the path in EXTRA_TO_PATH.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = BASE + ".broadcast.ALREADY_IN_CACHE";
    // Broadcast action to indicate that a cached file has been deleted.
    public static final String BROADCAST_DELETED = BASE + ".broadcast.DELETED";
    // Broadcast action to indicate that loading or saving a cache was cancelled.
    public static final String BROADCAST_CANCELLED =
            BASE + ".broadcast.CANCELLED";
    // Broadcast action to indicate an error.
    public static final String BROADCAST_ERROR = BASE + ".broadcast.ERROR";
    // Broadcast action to indicate an item status has changed.
    public static final String BROADCAST_STATUS_CHANGE = BASE + ".broadcast.STATUS_CHANGE";
    // Broadcast action to indicate that downloading has started.
    public static final String BROADCAST_DOWNLOADING = BASE + ".broadcast.DOWNLOADING";
    // Broadcast action to indicate that a caching save completed.
    public static final String BROADCAST_SAVED = BASE + ".broadcast.SAVED";
    // Broadcast action to indicate a cache has been loaded.
    public static final String BROADCAST_LOADED = BASE + ".broadcast.LOADED";

    /**
     * Actions that onStartCommand compares against; any other action string does nothing and still
     * returns START_NOT_STICKY.
     */
    public static final String ACTION_START = BASE + ".action.START";
    public static final String ACTION_DOWNLOAD = BASE + ".action.DOWNLOAD";
    public static final String ACTION_SAVE_CACHE = BASE + ".action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = BASE + ".action.LOAD_CACHE";
    public static final String ACTION_DELETE = BASE + ".action.DELETE";
    public static final String ACTION_SET_ITEM = BASE + ".action.SET_ITEM";

    public static final String EXTRA_FROM_URI = EXTRA_BASE + ".FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_BASE + ".TO_PATH";
    public static final String EXTRA_OVERWRITE = EXTRA_BASE + ".OVERWRITE";
    public static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
    public static final String EXTRA_FILE = EXTRA_BASE + ".FILE";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + ".ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_BASE + ".ONLY_IF_CHANGED";
    public static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
    public static final String EXTRA_AUTOPLAY = EXTRA_BASE + ".AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = EXTRA_BASE + ".AUTOPLAY_INTENT";

    /**
     * Package-visible extras shared with the worker services: the merge flag on loader results,
     * the cache filename the downloader echoes back, and the key and path carried by updater
     * results.
     */
    static final String EXTRA_MERGE_AND_DELETE = EXTRA_BASE + ".MERGE_AND_DELETE";
    static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_BASE + ".AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = EXTRA_BASE + ".KEY";
    static final String EXTRA_PATH = EXTRA_BASE + ".PATH";
    /**
     * Private extras: the first three are only put into download's request to FileDownloader, and
     * the two byte counts are only read from PROGRESS broadcasts.
     */
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_BASE + ".ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = EXTRA_BASE + ".TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_BASE + ".UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_BASE + ".PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_BASE + ".TOTAL_BYTES";

    /**
     * Registry of maps by cache filename, static so it outlives a single service instance; it
     * stays null until the first registerMap call, so every reader has to check for null.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Cache file whose map is held in cacheMap; empty until loadCache sets it. Downloads tagged
     * with this name are treated as belonging to the current map.
     */
    String currentFilename = "";
    /**
     * Filename that the saver receiver hands to startLoader after a save ends; startLoader and the
     * receivers reset it to empty once that load has started.
     */
    private String queuedFilename = "";
    /**
     * Name of the file the loader is working on, or empty when idle; startLoader refuses to start
     * the same name twice, and the loader receiver clears it on each outcome it accepts.
     */
    private String loadingFilename;
    /**
     * Name of the file being saved, or empty when idle; startSaver will not start a second save of
     * the same name, and each saver result that matches clears it.
     */
    private String savingFilename;
    /**
     * Number of requests started by download that have not yet ended; the receivers lower it,
     * clamp it at zero, and leave the foreground once it reaches zero.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight; created lazily by addPending and set back to null whenever
     * its last key is removed, so null means none.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;
    /**
     * hasChanged compares these two times: a status change at 1000 after a save at 900 counts as a
     * change, and a SAVED result stamped at 1200 clears it again.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Given to each map this service creates or adopts, so deletes done by the map turn into a
     * DELETED broadcast or an ERROR broadcast carrying the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts without a status listener; onCreate attaches statusBroadcaster, and loadCache may
     * replace this map with a new or registered one.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Each status change stamps lastChangeTime, which makes hasChanged true, then broadcasts the
     * change and forwards it to statusListener when that is set.
     */
    private CacheController.StatusListener statusBroadcaster = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Optional extra listener that statusBroadcaster forwards to when it is non-null.
     */
    private CacheController.StatusListener statusListener;

    /**
     * A null or empty filename is ignored. A non-null map is stored under the filename, replacing
     * any earlier one, and a null map removes that entry, so registerMap("a", null) forgets "a".
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if((filename == null) || (filename.length() <= 0)) return;
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if(cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if((key == null) || (key.length() <= 0) || (cacheMaps == null)) return null;
        return cacheMaps.get(key);
    }

    /**
     * Reads the flag "notfound_" plus the filename from the private preferences named after this
     * class; false when the flag is absent or the filename is empty. The filename must not be
     * null, since its length is read first.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if(filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Sets the flag that isNotFound reads; apply writes it in the background. A null or empty
     * filename is ignored, and no code here clears the flag again.
     */
    private static void markNotFound(Context context, String filename) {
        if((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Called once the active download count drops to zero and from onDestroy.
     */
    private void saveIfChanged() {
        // Save the current cache only when it has changed since the last save.
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Skipped for a null or empty filename, a null map, or a name already being saved. The map is
     * registered under the filename before the worker starts, so getCacheMap can find it by that
     * name; savingFilename is set before the start, so a repeat call is refused until a saver
     * result clears it.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Tells listeners that loading or saving of the given cache file stopped early.
     */
    void broadcastCancelled(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends ERROR with an empty EXTRA_FILE and no message, used when there is no key or text to
     * report.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same extras as DOWNLOADED: the key in EXTRA_FROM_URI and the deleted path in
     * EXTRA_TO_PATH.
     */
    void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a cache file has been applied to the current map, or merged into it.
     */
    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * One builder is kept and reused, so each setContentText or setProgress call overwrites the
     * last values; its channel id must match the channel onCreate creates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so a key added by both download and the DOWNLOADING broadcast is
     * held once.
     */
    private void addPending(String downloadKey) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(downloadKey);
    }

    /**
     * False for a null key or while no download is pending.
     */
    boolean isPending(String downloadKey) {
        return (pendingDownloads != null)
                && (downloadKey != null)
                && pendingDownloads.contains(downloadKey);
    }

    /**
     * Sets up the notification channel and map listeners and registers the four receivers;
     * everything here must be ready before onStartCommand or a bound client calls in.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        // From Android O on, notifications need a channel; this one is low importance, hidden on
        // the lock screen and without badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY placeholder, so later calls always work on a
        // map that belongs to this service.
        if((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusBroadcaster;
        // Each receiver is registered once, with the local broadcast manager, so only broadcasts
        // sent inside this process reach it.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev230101.app279713.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev230101.app279713.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev230101.app279713.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev230101.app279713.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app279713.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver,
                        intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev230101.app279713.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev230101.app279713.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app279713.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver,
                        intentFilter);
                // The saving and loading names start as null; setting them to empty here makes the
                // idle value match what the receivers reset them to.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev230101.app279713.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev230101.app279713.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev230101.app279713.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app279713.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver,
                        intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev230101.app279713.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev230101.app279713.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app279713.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver,
                        intentFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Reads the action with no null check, so each start must carry an intent with an action.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start requests arrive.
     */
    @Override
    public int onStartCommand(
                Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals(ACTION_START)) {
        } else if(action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty filename falls back to the current one: with no extra and
            // currentFilename "a", "a" is saved.
            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            if((filename == null) || (filename.length() == 0)) {
                if((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set and no change since the last save, no saver is started.
            boolean ifChanged =
                    intent.getBooleanExtra(
                            EXTRA_ONLY_IF_CHANGED, false);
            if (!ifChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if(action.equals(ACTION_LOAD_CACHE)) {
            // Uses the same fallback to currentFilename as the save branch.
            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            if((filename == null) || (filename.length() == 0)) {
                if((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // Another file becomes the current one, so its LOADED result is applied.
            if((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
                loadCache(filename, false);
            } else {
                // The same or an empty filename: the file is reloaded through startLoader, which
                // ignores an empty name or one already loading.
                startLoader(filename);
            }
        } else if(action.equals(ACTION_SET_ITEM)) {
        } else if(action.equals(ACTION_DOWNLOAD)) {
                // Overwrite and autoplay default to false when the extras are absent.
                download(
                intent.getStringExtra(EXTRA_FROM_URI),
                intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if(action.equals(ACTION_DELETE)) {
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so results from workers still running, including the save
     * started below, no longer reach this instance.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves a changed map before the listeners are cleared and the reference dropped.
        saveIfChanged();
        // The map may still be held in the static registry, so its listeners are cleared to keep
        // it from calling into this destroyed service.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * A plain download: no overwrite, no autoplay intent.
     */
    @Override
    public boolean downloadFile(String url) {
        return download(
                url, false, false, null);
    }

    /**
     * Returns false when there is no map, the key is empty, the network is unavailable or the item
     * is not cached; otherwise true, even though an existing file is deleted in the background and
     * its result arrives later through the callback.
     */
    @Override
    public boolean deleteItem(final String key) {
        if((cacheMap == null) || (key == null) || (key.length() <= 0) ||
                !NetworkChecker.isAvailable() || !cacheMap.isCached(key)) {
            return false;
        }
        final String path = cacheMap.getPath(key);
        // A cached item with no path counts as handled without any change to its state.
        if((path == null) || (path.length() <= 0))
            return true;
        File file = new File(path);
        if(file.exists()) {
            // The item is marked uncached and READY only once the file is gone; a failure leaves
            // its state alone and reports an error with the path.
            FileDeleter fileDeleter =
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if(success) {
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
            fileDeleter.execute(path);
        } else {
            // The file is already missing, so the state is fixed at once and no DELETED broadcast
            // is sent.
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheItem.Status.READY);
        }
        return true;
    }

    @Override
    public CacheItem getItem(String key) {
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public void setItemStatus(String key, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public boolean hasItem(String key) {
        return (cacheMap != null) && cacheMap.hasItem(key);
    }

    @Override
    public boolean isCached(String key) {
        return (cacheMap != null) && cacheMap.isCached(key);
    }

    @Override
    public String getItemPath(String key) {
        if(cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    @Override
    public void updateProgress(String key, int readyPercentage) {
        if(cacheMap != null) {
            cacheMap.setProgress(key, readyPercentage);
        }
    }

    /**
     * Makes the named cache current. With no map registered under the name, a fresh empty map
     * takes over at once and the loader is started; otherwise the registered map is adopted.
     * currentFilename is set in both cases, and loader results are matched against it.
     */
    void loadCache(String filename, boolean markForSave) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if(newCacheMap == null) {
            // The previous map is replaced right away, so its items stop being visible until the
            // loader's LOADED result arrives.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusBroadcaster;
            registerMap(filename, cacheMap);
            // Nothing registered yet, so load it from its file.
            startLoader(filename);
        } else {
            // An adopted map may have been built elsewhere, so both listeners are attached before
            // it becomes current.
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusBroadcaster;
            // Merge the previous cache into the registered one when requested.
            if(markForSave && (cacheMap != null) && (newCacheMap != cacheMap)) {
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Saves the current map under the given name; startSaver ignores an empty name.
     */
    void saveCache(String filename) {
        startSaver(
                filename, cacheMap);
    }

    @Override
    public void markItem(String key, boolean cached) {
        if(cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * Returns true when the key is already pending, when the file is already cached, or once a
     * request is sent; false when there is no map, the key is empty, or the network is
     * unavailable.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        if(isPending(fromUri)) {
            return true;
        }
        if((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0))
            return false;
        // An item marked cached whose file has vanished falls through and is fetched again.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String toPath = cacheMap.getPath(fromUri);
            File outFile = new File(toPath);
            if (outFile.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return true;
            }
        }
        if (!NetworkChecker.isAvailable()) return false;
        // QUEUED is set before the request goes out, so listeners see the item waiting before
        // DOWNLOADING arrives.
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        File path = new File(cacheMap.getDirectory());
        // The result of mkdirs is not checked; an existing directory is fine.
        path.mkdirs();
        String filename = cacheMap.makeFilename(fromUri);
        // The map derives the file name from the key and stores it, so getPath on the next lines
        // returns the full target path.
        cacheMap.setFilename(fromUri, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
        intent.putExtra(EXTRA_OVERWRITE, false);
        // The request asks for audio and lists HTML as a type to refuse.
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                unacceptableMimeTypes);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The downloader echoes this name back, which lets FileDownloaderReceiver tell whether the
        // result belongs to the current map or to another cache file.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        long timestamp = System.currentTimeMillis();
        intent.putExtra(EXTRA_TIMESTAMP, timestamp);
        if(autoplayIntent != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // The service enters the foreground with a blank progress notification only once a
        // request is sent, and activeDownloads counts it. Only a completion, cancel or error
        // handled by a receiver lowers the count again.
        Notification notification =
                getNotificationBuilder().setContentText("").build();
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        addPending(fromUri);
        return true;
    }

    /**
     * Skipped for a null or empty name or one already loading; loadingFilename is set before the
     * start so a repeat call is refused until a result clears it.
     */
    void startLoader(String filename) {
        if((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(
                    AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            // Starting the queued file here keeps the saver receiver from starting it a second
            // time.
            if(filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Key in EXTRA_FROM_URI and saved path in EXTRA_TO_PATH, the same layout as DOWNLOADING and
     * DELETED.
     */
    void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Puts the key or file in EXTRA_FILE and the readable text in EXTRA_ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String file, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, key);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after the saver confirms the current save.
     */
    void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status goes out as its enum name, such as DOWNLOADING, with the key in EXTRA_FILE.
     */
    void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app279713.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key =
                        intent.getStringExtra(
                                EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String path =
                            intent.getStringExtra(
                                    EXTRA_PATH);
                    boolean autoplay =
                            intent.getBooleanExtra(
                                    AudioCacheService.EXTRA_AUTOPLAY, false);
                    // The autoplay intent is fired before the bookkeeping; a cancelled
                    // PendingIntent is ignored, since there is nothing left to start.
                    if(autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra(
                                        AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only a pending key lowers the active count, so a result for a download this
                    // instance did not start cannot push the count below its true value.
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // After the last download ends, a changed map is saved and
                        // stopForeground(true) removes the progress notification.
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not pending here, so only broadcast the result.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev230101.app279713.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Same bookkeeping as SAVED, with no rebroadcast.
                String key =
                        intent.getStringExtra(
                                EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app279713.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same bookkeeping as CANCELLED; no error is passed on to listeners.
                String key =
                        intent.getStringExtra(
                                EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. The merge flag marks a load of another cache file whose
     * items are folded into the current one; without it, the result is for the file loadCache or
     * startLoader asked for.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app279713.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            EXTRA_MERGE_AND_DELETE, false);
                    if(mergeAndDelete) {
                        boolean loaded = false;
                        // Merge another cache file into the current one, then delete it.
                        if((filename != null) && (filename.length() > 0)
                                && !filename.equals(currentFilename)) {
                            // Example: current file "a" holds map A and "b" loaded as map B. B
                            // takes in A's items, becomes current and is registered under "a"; "b"
                            // is then deleted from disk, flagged not found and dropped from the
                            // registry.
                            AudioCacheMap newCacheMap = getCacheMap(filename);
                            if (newCacheMap != null) {
                                newCacheMap.deleteListener = deleteListener;
                                newCacheMap.statusListener = statusBroadcaster;
                                if (newCacheMap != cacheMap) {
                                    if(cacheMap != null) {
                                        newCacheMap.merge(cacheMap);
                                    }
                                }
                                cacheMap = newCacheMap;
                                registerMap(currentFilename, cacheMap);
                                // Now that it is merged the other cache file can be deleted.
                                File oldCacheFile = getFileStreamPath(filename);
                                String oldCacheFilePath = oldCacheFile.getAbsolutePath();
                                if(oldCacheFile.exists()) {
                                    FileDeleter fileDeleter =
                                            new FileDeleter(
                                                    new FileDeleter.DeleteCallback() {
                                                        @Override
                                                        public void onComplete(boolean success) {
                                                            // The result is ignored.
                                                        }
                                                    });
                                    fileDeleter.execute(
                                            oldCacheFilePath);
                                }
                                // The flag lets isNotFound report that this file no longer needs
                                // merging.
                                markNotFound(AudioCacheService.this, filename);
                                if((filename != null) && (filename.length() > 0)
                                        && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        // Stamping the change time makes the merged map count as changed, so the
                        // next saveIfChanged writes it.
                        if(loaded) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain LOADED result is applied only for the current file; one for any
                        // other file is dropped, and loadingFilename is left as it was.
                        if (filename.equals(currentFilename)) {
                            // Adopts the map now registered under this name and, if it differs
                            // from the one held until now, merges that map into it.
                            loadCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Counts the load as a change so the next saveIfChanged writes the
                            // loaded state.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app279713.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the file actually loading is passed on.
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev230101.app279713.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // In merge mode a missing file is only flagged; otherwise a missing file of the
                // load in progress is reported as an error.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app279713.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // Errors in merge mode are dropped so they do not disturb the current load.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                if(!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results; only a result for savingFilename counts, and each outcome
     * then lets a queued load start.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app279713.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Stamps the save time, so hasChanged stays false until a later status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app279713.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app279713.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result counts for the current map when it carries
     * currentFilename or when its key is already known to that map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The downloader echoes the cache filename given with the request.
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the downloader sent no cache filename.
            boolean isCurrent = (filename != null) && filename.equals(currentFilename);

            if ("com.mivorio.dev230101.app279713.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // The key is added to pending here even when the request did not come from
                // download, but the active count is not raised.
                if ((key != null) && (key.length() > 0) &&
                        (isCurrent || cacheMap.hasItem(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }

            if ("com.mivorio.dev230101.app279713.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if(isCurrent || cacheMap.hasItem(key)) {
                        String path =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay =
                                intent.getBooleanExtra(
                                        AudioCacheService.EXTRA_AUTOPLAY, false);
                        if(autoplay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra(
                                            AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Computed before the key is removed from the pending set on the next
                        // lines, since isPending would be false afterwards.
                        boolean isPendingDownload = isCurrent || isPending(key);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if(isPendingDownload) {
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Any result for another cache file also goes to the updater, even when the
                    // current map knows the key and was updated above.
                    if(!isCurrent) {
                        // Downloads for another cache file are recorded by the updater.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if((filename != null) && (filename.length() > 0) &&
                                (key != null) && (key.length() > 0) &&
                                (path != null) && (path.length() > 0)) {
                            Intent updaterIntent =
                                    new Intent(
                                            "com.mivorio.dev230101.app279713.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including the autoplay flag and
                            // intent, then sets the cache filename, key and path the updater
                            // receiver reads back.
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(EXTRA_KEY, key);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            // Started as a foreground service, matching how the saver is started.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app279713.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates only the notification; the item's progress is not touched here.
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0) &&
                        (isCurrent || cacheMap.hasItem(key))) {
                    long bytesProcessed = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long bytesTotal = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The notification shows only the file name: "/x/y/song.mp3" becomes
                    // "song.mp3", a path with only backslashes is cut at the last one, and a path
                    // with neither is kept whole.
                    if(toPath == null) {
                        toPath = "";
                    } else {
                        int lastSlashIndex = toPath.lastIndexOf('/');
                        if (lastSlashIndex < 0) {
                            lastSlashIndex = toPath.lastIndexOf('\\');
                        }
                        if (lastSlashIndex >= 0) {
                            toPath = toPath.substring(lastSlashIndex + 1);
                        }
                    }
                    // The byte counts are cast to int, so values above Integer.MAX_VALUE wrap
                    // around.
                    Notification notification =
                            getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int)bytesTotal, (int)bytesProcessed, false)
                            .build();
                    // Posting with the foreground notification's id replaces that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev230101.app279713.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The item's status becomes CANCELLED, and the active count is lowered only for a
                // current or pending download.
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0) &&
                        (isCurrent || cacheMap.hasItem(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if(isCurrent || isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app279713.FileDownloader.broadcast.ERROR".equals(action)) {
                // The item's status becomes ERROR; a non-empty message from the downloader goes
                // out in the ERROR broadcast, otherwise a plain error is sent.
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0) &&
                        (isCurrent || cacheMap.hasItem(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILE, errorMessage);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    // Same count handling as a cancel: the last download to end saves a changed
                    // map and leaves the foreground.
                    if(isCurrent || isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
