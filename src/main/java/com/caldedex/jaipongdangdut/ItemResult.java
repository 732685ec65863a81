package com.caldedex.jaipongdangdut;

/**
 * The outcome of an item load: the path of the item's cached file, null when the load failed, and
 * whether the file was in the cache already.
 */
public class ItemResult {

    public final String path;

    public final boolean cached;

    public ItemResult(String path, boolean cached) {
        this.path = path;
        this.cached = cached;
    }
}
