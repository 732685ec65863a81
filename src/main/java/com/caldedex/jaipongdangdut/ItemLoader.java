/*
 * Requests an item's file from the cache service and waits for the service's local broadcasts
 * about the item's url. load registers this receiver and then calls downloadFile, and onReceive
 * picks out the broadcasts for this item. Both fail and finish end in finish, which unregisters
 * the receiver and then hands an ItemResult to the listener.
 */
package com.caldedex.jaipongdangdut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads an item's file through the audio cache service: the file already in the cache, or its
 * download. The listener is told the outcome once; a failure first comes with a status message,
 * code -3 when not connected and -1 for a cache error.
 */
public class ItemLoader extends BroadcastReceiver {

    public interface Listener {
        void onStatus(String message, int code);

        void onLoaded(ItemResult result);
    }

    private static final String BROADCAST_PREFIX = "com.caldedex.jaipongdangdut.AudioCache.broadcast.";

    private final Context context;

    private final CacheServiceApi cache;

    private final AudioItem item;

    private final Listener listener;

    public ItemLoader(Context context, CacheServiceApi cache, AudioItem item, Listener listener) {
        this.context = context;
        this.cache = cache;
        this.item = item;
        this.listener = listener;
    }

    public void load() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST_PREFIX + "DOWNLOADED");
        filter.addAction(BROADCAST_PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the request, so any broadcast that the request causes
        // finds it listening.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);

        // A false return means no request was made and no broadcast will come, so fail ends the
        // load here with code -3.
        if (!cache.downloadFile(item.url))
            fail(context.getString(R.string.not_connected), -3);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Error broadcasts name the item in the FILE extra, and the other two actions name it in
        // FROM_URI; broadcasts for other urls are ignored and the receiver stays registered.
        if ((BROADCAST_PREFIX + "ERROR").equals(action)) {
            if (item.url.equals(intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FILE")))
                fail(intent.getStringExtra("com.caldedex.jaipongdangdut.extra.ERROR_MESSAGE"), -1);
        }
        else if (item.url.equals(intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FROM_URI"))) {
            // A DOWNLOADED broadcast gives ItemResult(path, false), and ALREADY_IN_CACHE gives
            // ItemResult(path, true).
            finish(new ItemResult(intent.getStringExtra("com.caldedex.jaipongdangdut.extra.TO_PATH"),
                    (BROADCAST_PREFIX + "ALREADY_IN_CACHE").equals(action)));
        }
    }

    private void fail(String message, int code) {
        listener.onStatus(message, code);
        finish(new ItemResult(null, false));
    }

    private void finish(ItemResult result) {
        // Unregistering first means no later broadcast reaches this loader once the listener has
        // its result.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onLoaded(result);
    }
}
