/*
 * Plain holder of one track's cache state, with package-visible fields that the cache fills in.
 */
package com.mivorio.dev230101.app279713;

/**
 * The cache entry of one track: its file name in the cache directory, whether that file has been
 * downloaded, its status, and how far it has been played in percent.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    /**
     * Every call to empty() returns this one object, so writing to its fields would change it for
     * every caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    String fileName = "";
    Status status = Status.NONE;
    boolean downloaded;
    int progress;

    /**
     * The shared entry of a track that the cache does not hold.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
