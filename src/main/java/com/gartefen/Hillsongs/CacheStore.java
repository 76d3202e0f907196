/*
 * Declares URI-keyed reads and writes on cache entries, the listener told of status changes, the
 * cache folder, and the per-URI path helper. AudioCacheMap implements it, and the tests reach it
 * through the service's binder. The parameter named fileName carries the URI throughout.
 */
package com.gartefen.Hillsongs;

/**
 * The cache calls that AudioCacheService answers, keyed by the item's URI.
 */
public interface CacheStore {

    interface CacheListener {
        /**
         * AudioCacheMap calls this only when an entry's status actually changes, passing the new
         * status.
         */
        void onStatusChanged(String fileName, CacheItem.CacheItemStatus status);
    }

    void setListener(CacheListener listener);

    CacheItem getItem(String fileName);

    boolean hasItem(String fileName);

    boolean isCached(String fileName);

    CacheItem.CacheItemStatus getItemStatus(String fileName);

    void setItemStatus(String fileName, CacheItem.CacheItemStatus status);

    String getItemPath(String fileName);

    void setItemStatusAt(String fileName, int index, CacheItem.CacheItemStatus status);

    void setItemProgress(String fileName, int bytesRead);

    void setItemPath(String fileName, String path);

    void setItemDownloaded(String fileName, boolean success);

    String getItemTempPath(String fileName);

    // Not getCacheDir: that name is Context's, which AudioCacheService is too.
    String getCacheDirPath();

    String createItemPath(String fileName);
}
