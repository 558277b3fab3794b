/*
 * Maps each track URI to a CacheItem holding file name, status, downloaded flag and progress, and
 * stores that index as a count followed by one fixed-order record per entry. Setters create an
 * entry on first use through obtain, while getters fall back to CacheItem.empty(), so a read of an
 * unknown or null key never adds one. getCachedFile reaches the shared instance through
 * AudioCacheService.
 */
package com.mivorio.dev230101.app279713;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's index: track URI to cache entry. The downloaded files sit in one directory on
 * external storage. A status change is told to statusListener. The loader and saver read and
 * write the index on their own threads, so the entries live in a concurrent map.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A map that holds nothing; nobody listens to it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The cache file that every screen shares; AudioCacheService registers its map by this name.
     */
    static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Keyed by the URI string exactly as given, with no normalization. ConcurrentHashMap rejects
     * null keys, so the setters throw NullPointerException for a null key, while the getters check
     * for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    CacheController.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The downloaded file of the track in the shared cache, or null when there is none.
     */
    static File getCachedFile(String key) {
        AudioCacheMap map = AudioCacheService.getCacheMap(SHARED_CACHE_FILENAME);
        if (map == null || !map.isCached(key)) {
            return null;
        }
        File file = new File(map.getPath(key));
        return file.exists() ? file : null;
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * The full path of the item's file, or "" when it has no file name.
     */
    String getPath(String key) {
        String fileName = getItem(key).fileName;
        // An entry whose fileName is "a.mp3" gives the path audio_cache/a.mp3 under external
        // storage.
        return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * A file name of its own for the URI: the URI's hash before the name that the URI suggests.
     */
    String makeFilename(String key) {
        // For a URI ending in /x/song.mp3, the result is the hex form of the whole URI string's
        // hashCode, an underscore, then song.mp3. Two URIs that share a file name therefore get
        // different names unless their hashes collide.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    void setFilename(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    void setCached(String key, boolean cached) {
        obtain(key).downloaded = cached;
    }

    void setProgress(String key, int percent) {
        obtain(key).progress = percent;
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // Listeners hear only real changes; setting the status an entry already has is silent.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Takes in the other map's entries. Where both hold a track, a downloaded entry wins; when
     * both are downloaded to different files, the other map's file is deleted and the deletion
     * told to deleteListener.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // Worked cases: if mine is absent, theirs is added. If mine is not downloaded and
            // theirs is, theirs replaces mine. In every other case mine is kept.
            if (mine == null || (!mine.downloaded && theirs.downloaded)) {
                items.put(key, theirs);
            } else if (mine.downloaded && theirs.downloaded
                    && !mine.fileName.equals(theirs.fileName)) {
                // Only the losing file is removed; the entry stays in other. The listener gets
                // File.delete's result, which is false when the file was already gone.
                String path = new File(getDirectory(), theirs.fileName).getPath();
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(key, path, deleted);
                }
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        // Layout: an int count, then for each entry the key, fileName and status name written with
        // writeUTF, the downloaded boolean and the int progress; read expects exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less reads no entries. A stream shorter than the count ends in an
        // EOFException from DataInputStream.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            try {
                // A status name unknown to the enum becomes an IOException, which AudioCacheLoader
                // reports as ERROR.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
