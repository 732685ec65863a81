package com.caldedex.jaipongdangdut;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps the key of an audio file (its URI) to its cache item. The map holds at most its capacity
 * of items; past it, the eldest item is dropped and its file deleted. Its methods are
 * synchronized, since the cache loader and saver services use a map on their own threads.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void fileDeleted(String key, String path, boolean success);
    }

    /**
     * An empty map that stands for "no cache yet".
     */
    public static final AudioCacheMap DUMMY_CACHE = new AudioCacheMap(0, null);

    CacheStatusListener statusListener;

    FileDeleteListener fileDeleteListener;

    private final int capacity;

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, FileDeleteListener fileDeleteListener) {
        this.capacity = capacity;
        this.fileDeleteListener = fileDeleteListener;
    }

    /**
     * Returns the key's item, putting a new one in the map when the key has none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            deleteFile(eldest.getKey(), eldest.getValue().path);
        }
    }

    private void deleteFile(final String key, final String path) {
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void result(boolean success) {
                    FileDeleteListener listener = fileDeleteListener;
                    if (listener != null)
                        listener.fileDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.getDummyItem();
    }

    public synchronized CacheItem.CacheState getItemState(String key) {
        return getItem(key).state;
    }

    public void setItemState(String key, CacheItem.CacheState state) {
        CacheStatusListener listener;
        synchronized (this) {
            CacheItem item = item(key);
            if (item.state == state)
                return;
            item.state = state;
            listener = statusListener;
        }
        // The listener is told outside the lock, since it may call back into this map.
        if (listener != null)
            listener.statusChanged(key, state);
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public void setItemSize(String key, int size, CacheItem.CacheState state) {
        setItemSize(key, size);
        setItemState(key, state);
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized void setItem(String key, String path) {
        item(key).path = path;
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    /**
     * The path of the item's download in progress, moved to its path once whole.
     */
    public synchronized String getItemPartPath(String key) {
        return getItemPath(key) + ".part";
    }

    /**
     * Whether the item's file has been downloaded whole and not deleted since.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).flag;
    }

    /**
     * The folder of the cached files: "audio" in the app's cache folder, which Android names in
     * the java.io.tmpdir property of the app's process.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * Makes the path of the key's file in the cache folder, its name the encoded key.
     */
    public String makeItemPath(String key) {
        try {
            return new File(getCacheDirectory(), URLEncoder.encode(key, "UTF-8")).getPath();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts the other map's items into this one, where this map has no item for the key or the
     * other map's file is cached and this map's is not.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.flag && entry.getValue().flag))
                    put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the map to a file, the format that read takes.
     */
    synchronized void write(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("state", item.state != null ? item.state.name() : null)
                        .put("flag", item.flag));
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map from a file that write wrote.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     * @throws IOException if it can't be read or is not such a map
     */
    static AudioCacheMap read(File file, int capacity) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.size = object.getInt("size");
                if (object.has("state"))
                    item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.flag = object.getBoolean("flag");
                map.put(object.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
