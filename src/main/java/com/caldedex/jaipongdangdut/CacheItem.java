package com.caldedex.jaipongdangdut;

/**
 * One item of an audio cache map: the cached file's path and size, its state, and the flag that
 * says its file has been downloaded whole.
 */
public class CacheItem {

    public enum CacheState { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    public String path = "";

    public int size;

    public CacheState state;

    public boolean flag;

    /**
     * Returns an empty item, for a key that has none.
     */
    public static CacheItem getDummyItem() {
        return new CacheItem();
    }
}
