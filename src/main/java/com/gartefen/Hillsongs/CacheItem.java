/*
 * One URI's mutable cache state: file path, status, whether its file is whole on disk, bytes read
 * and an index. These are public fields that AudioCacheMap reads, writes and parcels.
 */
package com.gartefen.Hillsongs;

/**
 * The cache entry for one URI.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public String path = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean downloaded;
    // Bytes read so far.
    public int progress;
    public int index;

    /**
     * An entry with no path and status NONE.
     */
    public static CacheItem empty() {
        // Returns a new instance on every call, so a caller that alters it cannot affect anyone
        // else.
        return new CacheItem();
    }
}
