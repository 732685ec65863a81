package com.caldedex.jaipongdangdut;

/**
 * Told of every state change of an item in an audio cache map.
 */
public interface CacheStatusListener {
    void statusChanged(String key, CacheItem.CacheState state);
}
