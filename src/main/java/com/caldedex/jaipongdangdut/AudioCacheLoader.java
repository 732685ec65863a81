/*
 * Loads a saved audio cache map on the service's worker thread and registers it with
 * AudioCacheService under its file name. It then sends a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name and passes on the caller's
 * MERGE_AND_DELETE flag, so the receiver knows what to do with the map.
 */
package com.caldedex.jaipongdangdut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, registers the map it holds with
 * AudioCacheService.putCacheMap, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(getFileStreamPath(fileName),
                    AudioCacheService.defaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the fixed prefix plus the result, so receivers register one action for
        // each outcome.
        Intent broadcast = new Intent("com.caldedex.jaipongdangdut.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caldedex.jaipongdangdut.extra.FILENAME", fileName);
        broadcast.putExtra("com.caldedex.jaipongdangdut.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.caldedex.jaipongdangdut.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
