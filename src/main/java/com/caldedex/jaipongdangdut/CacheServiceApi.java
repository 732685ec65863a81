/*
 * Declares what a bound client can do with the audio cache by key: test for and read an item,
 * change its state, size and flag, get its file paths, and start, cancel or delete a download.
 */
package com.caldedex.jaipongdangdut;

import android.app.PendingIntent;

/**
 * The cache management API that AudioCacheService offers to its bound clients.
 */
public interface CacheServiceApi {
    boolean hasItem(String key);

    void setItemState(String key, CacheItem.CacheState state);

    void setItemSize(String key, int size);

    /**
     * Sets the size and the state together, in one call.
     */
    void setItemSize(String key, int size, CacheItem.CacheState state);

    void setItemFlag(String key, boolean flag);

    CacheItem getItem(String key);

    String getItemPath(String key);

    String getItemPartPath(String key);

    boolean isCached(String key);

    void selectFile(String fileName);

    String getCacheDirectory();

    boolean downloadFile(String key);

    boolean downloadWithOptions(String key, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent);

    boolean deleteCachedFile(String key);

    void cancelDownload(String key);
}
