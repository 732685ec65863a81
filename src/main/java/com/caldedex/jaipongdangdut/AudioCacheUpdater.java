package com.caldedex.jaipongdangdut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks the item KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the
 * current one, and writes that file. It broadcasts SAVED, or ERROR when the file can't be read or
 * written, with every extra it was given (KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to enter the foreground.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            // A map of the file still in memory is updated with it, so neither overwrites the other.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = file.exists()
                        ? AudioCacheMap.read(file, AudioCacheService.defaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setItem(key, intent.getStringExtra("com.caldedex.jaipongdangdut.extra.PATH"));
            map.setItemFlag(key, true);
            map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.caldedex.jaipongdangdut.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
