/*
 * Contract of the audio cache: a download starts from a URL, then entries are looked up, marked,
 * given status and progress, or deleted by key; StatusListener is the shape of a status-change
 * callback.
 */
package com.mivorio.dev230101.app279713;

/**
 * The audio cache as its clients use it: items are keyed by the track's URI.
 */
public interface CacheController {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean downloadFile(String url);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    void setItemStatus(String key, CacheItem.Status status);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    void updateProgress(String key, int readyPercentage);

    void markItem(String key, boolean cached);
}
