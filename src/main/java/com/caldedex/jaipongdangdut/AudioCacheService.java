/*
 * Runs an Android service that keeps one keyed audio file cache (the map in itemCache) for one
 * named cache file at a time. It starts downloads, loads and saves of that cache through separate
 * services, and reacts to their local broadcasts. Requests arrive as start intents in
 * onStartCommand or as direct calls through the bound interface. Results come back to the four
 * inner receivers registered in onCreate, which update item states, the pending-download set and
 * foregroundCount, then re-broadcast AudioCache events. Each download raises foregroundCount; each
 * matching end lowers it, and at zero the current map is saved if changed and the foreground
 * notification removed. Maps per cache file name are kept in the static cacheMaps, so switching
 * files keeps each file's items in memory.
 */
package com.caldedex.jaipongdangdut;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheServiceApi; onBind wraps this instance in a ServiceBinder, so bound clients call
 * the public item and download methods directly, while start intents are dispatched by
 * onStartCommand.
 */
public class AudioCacheService extends Service implements CacheServiceApi {

    /**
     * Keys whose download this service sent or saw start. It is null rather than empty: each
     * removal sets it back to null once the last key is gone, so each use checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional outside listener; itemStatusListener forwards every item state change to it when it
     * is not null.
     */
    private CacheStatusListener statusListener;

    /**
     * Set in onCreate; every receiver registration and every broadcast method goes through it, so
     * these events stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Obtained in onCreate; used to create the channel on Android O and later, and to replace the
     * download notification with progress updates.
     */
    private NotificationManager notificationManager;

    /**
     * Built lazily by getNotificationBuilder and reused, so progress updates change the text and
     * bar of the same notification.
     */
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;

    /**
     * Non-null only while registered: onCreate creates and registers it when the field is null,
     * and onDestroy unregisters it and sets it back to null. The three receiver fields below
     * follow the same rule.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose map is itemCache, empty until loadCacheFor sets it (the only
     * place that does). Download and cancel requests carry it, so FileDownloaderReceiver can tell
     * whether a result belongs to the file still current.
     */
    private String currentFileKey = "";

    /**
     * Cache file name a save is running for, or empty. startSaver refuses a second save of the
     * same name while it is set, and only saver broadcasts naming it are acted on.
     */
    private String savingFileName;

    /**
     * Will queue loading to hold off until saving completed.
     */
    private String queuedFileKey = "";

    /**
     * The file name, if any, currently being loaded.
     */
    private String loadingFileName;

    /**
     * Wall-clock time of the last successful save; hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;

    /**
     * Stamped with the current time on every item status change, every finished load of the
     * current file and every merge; the cache counts as unsaved while this is later than
     * lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Number of downloads started in the foreground that have not ended yet. Only
     * startForegroundNotification raises it; the end handlers lower it, clamp it at zero, and then
     * save if changed and leave the foreground state.
     */
    private int foregroundCount;

    /**
     * Every call raises the count and posts the one notification id again, so several downloads
     * share a single foreground notification. Each call needs one matching decrement in a
     * receiver, or the service stays in the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;

        // Using the same id as the progress updates lets notify() in the PROGRESS handler update
        // this foreground notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles FileDownloader broadcasts. An event is acted on when its cache file name equals
     * currentFileKey or when the current map already holds the URI; a DOWNLOADED event for another
     * cache file is also handed to AudioCacheUpdater so that file's map gets updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrent = false;

            String cacheFileName = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.AUDIO_CACHE_FILENAME");

            // A missing cache file name leaves isCurrent false, so such events count only when the
            // URI is already in itemCache.
            if (cacheFileName != null && cacheFileName.equals(currentFileKey))
                isCurrent = true;

            // Marks the item as downloading and records it as pending, so its later end event
            // lowers foregroundCount. Adding a key already in the set changes nothing.
            if ("com.caldedex.jaipongdangdut.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || itemCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.TO_PATH");

                    itemCache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);

                    addPendingDownload(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            // The item is flagged and marked downloaded, any autoplay PendingIntent is fired, and
            // the key leaves the pending set before the DOWNLOADED re-broadcast.
            if ("com.caldedex.jaipongdangdut.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || itemCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.TO_PATH");

                        itemCache.setItemFlag(fromUri, true);
                        itemCache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.caldedex.jaipongdangdut.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.caldedex.jaipongdangdut.extra.AUTOPLAY_INTENT");

                            // A cancelled PendingIntent is ignored, so the bookkeeping below still
                            // runs.
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Ignore.
                                }
                            }
                        }

                        // Read before the key is removed below, since afterwards isPendingDownload
                        // would be false. A download for the current file counts even if it was
                        // never recorded as pending.
                        boolean wasPending = isCurrent || isPendingDownload(fromUri);

                        // Dropped to null when it empties, keeping the null-means-none rule.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started give a count of 2; the first DOWNLOADED
                        // brings it to 1 and nothing else happens; the second brings it to 0,
                        // which runs saveIfChanged and stopForeground(true), removing the
                        // notification.
                        if (wasPending) {
                            --foregroundCount;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the URI was in itemCache. The original extras plus that
                    // file name, KEY and PATH go to AudioCacheUpdater; AudioCacheUpdaterReceiver
                    // handles the updater's SAVED, CANCELLED and ERROR broadcasts.
                    if (! isCurrent) {
                        // This file wasn't the current cache.
                        // Update the non-current cache.
                        String toPath = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.TO_PATH");

                        // All three strings must be non-empty; otherwise nothing is forwarded and
                        // handling ends here.
                        if (cacheFileName != null && ! cacheFileName.isEmpty() &&
                                fromUri != null && ! fromUri.isEmpty() &&
                                toPath != null && ! toPath.isEmpty())
                        {
                            Intent updateIntent =
                                    new Intent("com.caldedex.jaipongdangdut.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(),
                                            AudioCacheUpdater.class);

                            // Copying the original extras carries AUTOPLAY and AUTOPLAY_INTENT
                            // along, which AudioCacheUpdaterReceiver looks for on the updater's
                            // SAVED broadcast.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.caldedex.jaipongdangdut.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.caldedex.jaipongdangdut.extra.KEY", fromUri);
                            updateIntent.putExtra("com.caldedex.jaipongdangdut.extra.PATH", toPath);

                            // Started as a foreground service, so on Android O and later the
                            // updater has to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            else if ("com.caldedex.jaipongdangdut.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || itemCache.hasItem(fromUri))) {
                    // Missing counts default to 0. Both longs are cast to int for setProgress; for
                    // example 512000 of 1024000 bytes draws a half-full bar.
                    long progressBytes = intent.getLongExtra("com.caldedex.jaipongdangdut.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.caldedex.jaipongdangdut.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.TO_PATH");
                    // Only the last path segment is shown: /data/files/audio/track.mp3 becomes
                    // track.mp3. A forward slash is looked for first and a backslash only when
                    // none is found; with neither the whole path is used, and a null path shows
                    // empty text.
                    String fileName = "";
                    if (path != null) {
                        fileName = path;
                        int lastSlash = fileName.lastIndexOf('/');
                        if (lastSlash < 0)
                            lastSlash = fileName.lastIndexOf('\\');
                        if (lastSlash >= 0) {
                            fileName = fileName.substring(lastSlash + 1);
                        }
                    }

                    // The shared builder keeps the progress set here, so the next download's
                    // startForegroundNotification shows empty text with the last progress bar.
                    android.support.v4.app.NotificationCompat.Builder progressBuilder =
                            getNotificationBuilder();

                    Notification progressNotification = progressBuilder.
                            setContentText(fileName).
                            setProgress((int) totalBytes, (int) progressBytes, false).
                            build();

                    // Posting under the foreground notification's id replaces it in place.
                    notificationManager.notify(R.id.audio_download_notification,
                            progressNotification);
                }
            }

            else if ("com.caldedex.jaipongdangdut.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || itemCache.hasItem(fromUri))) {

                    // The state changes for any matching item, but the count is lowered only for
                    // the current file or a pending key; anything else returns here, leaving
                    // foregroundCount untouched.
                    itemCache.setItemState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (!isCurrent) {
                        if (!isPendingDownload(fromUri)) {
                            return;
                        }
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Same end step as DOWNLOADED: clamp at zero, save if anything changed, then
                    // leave the foreground state and remove the notification.
                    --foregroundCount;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }

            else if ("com.caldedex.jaipongdangdut.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || itemCache.hasItem(fromUri))) {

                    // The error is reported before the pending check, so it is broadcast even for
                    // keys this service did not start. A non-empty ERROR_MESSAGE is sent with the
                    // key; otherwise a plain ERROR without message is sent.
                    itemCache.setItemState(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage =
                        intent.getStringExtra("com.caldedex.jaipongdangdut.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else
                        broadcastError();

                    if (!isCurrent) {
                        if (!isPendingDownload(fromUri)) {
                            return;
                        }
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Given to every AudioCacheMap this service creates or reconnects, so reported deletions
     * become DELETED broadcasts, or ERROR broadcasts with the formatted unable_to_delete_file
     * message.
     */
    private AudioCacheMap.FileDeleteListener cacheFileDeleteListener
            = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void fileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else {
                String errorMessage = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, errorMessage);
            }
        }
    };

    /**
     * The active map for currentFileKey. Declared after cacheFileDeleteListener because field
     * initializers run in order; above it, a null listener would be passed. onDestroy sets it to
     * null, which is why each public accessor checks it first.
     */
    private AudioCacheMap itemCache = new AudioCacheMap(defaultCacheSize(), cacheFileDeleteListener);

    /**
     * Attached as statusListener to each map made current. Each change stamps lastChangeTime, so
     * hasUnsavedChanges turns true, then broadcasts STATUS_CHANGE and notifies the outer listener.
     */
    private CacheStatusListener itemStatusListener = new CacheStatusListener() {
        @Override
        public void statusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatus(key, state);

            if (statusListener != null)
                statusListener.statusChanged(key, state);
        }
    };

    /**
     * Handles AudioCacheSaver results. Only broadcasts naming savingFileName count; SAVED,
     * CANCELLED and ERROR all clear savingFileName and then start any load held in queuedFileKey,
     * so that load runs whatever the save's outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.caldedex.jaipongdangdut.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime; after CANCELLED or ERROR the
                    // changes still count as unsaved, and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(fileName);

                    // Cleared so startSaver accepts this name again.
                    savingFileName = "";

                    if (queuedFileKey != null && queuedFileKey.length() > 0) {
                        // startLoader clears queuedFileKey itself when it matches; the assignment
                        // after also clears it when startLoader returned early because that name
                        // was already loading.
                        startLoader(queuedFileKey);

                        queuedFileKey = "";
                    }
                }
            }

            else if ("com.caldedex.jaipongdangdut.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (queuedFileKey != null && queuedFileKey.length() > 0) {
                        startLoader(queuedFileKey);

                        queuedFileKey = "";
                    }
                }
            }

            else if ("com.caldedex.jaipongdangdut.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileKey != null && queuedFileKey.length() > 0) {
                        startLoader(queuedFileKey);

                        queuedFileKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for a cache file other than
     * the current one. Only SAVED fires autoplay and broadcasts DOWNLOADED; the count drops only
     * for keys still in the pending set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.caldedex.jaipongdangdut.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.PATH");

                    // Send pending autoplay intent, if present
                    boolean autoplay = intent.getBooleanExtra("com.caldedex.jaipongdangdut.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.caldedex.jaipongdangdut.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }

                    // When FileDownloaderReceiver already handled this key it has left the set, so
                    // this check keeps the same download from lowering foregroundCount twice. A
                    // key that is not pending still gets its DOWNLOADED broadcast.
                    boolean wasPending = isPendingDownload(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        --foregroundCount;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            else if ("com.caldedex.jaipongdangdut.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.KEY");
                // Nothing is broadcast here; a pending key is only removed and counted down.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }

            else if ("com.caldedex.jaipongdangdut.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    // This cache maps the audio cache file name to the association of its
    // cached items to lookup key.
    // There is one cache map per audio cache database file resident in the
    // app's data/files folder.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Sets up the notification channel and the current map and registers the four receivers, each
     * only when its field is null, so they are not registered twice on the same instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Hands the static ConnectivityChecker the application context, which lives as long as the
        // process, before any download calls isConnected.
        ConnectivityChecker.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the channel id must match the one
        // getNotificationBuilder uses, or notifications posted to it would not appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelName =
                    getString(R.string.audio_manager_notification_channel);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // the download notification stays quiet.
            NotificationChannel foregroundServiceNotificationChannel =
                    new NotificationChannel("audio_cache",
                            notificationChannelName,
                            NotificationManager.IMPORTANCE_LOW);
            foregroundServiceNotificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            foregroundServiceNotificationChannel.setShowBadge(false);
            foregroundServiceNotificationChannel.enableLights(false);
            foregroundServiceNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(foregroundServiceNotificationChannel);
        }

        // The map is replaced when it is missing or is the shared DUMMY_CACHE.
        if (itemCache == null || itemCache == AudioCacheMap.DUMMY_CACHE)
            itemCache = new AudioCacheMap(defaultCacheSize(), cacheFileDeleteListener);

        // The same wiring is repeated by loadCacheFor and the merge path whenever another map
        // becomes current.
        itemCache.statusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter();

            downloaderFilter.addAction("com.caldedex.jaipongdangdut.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.caldedex.jaipongdangdut.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.caldedex.jaipongdangdut.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.caldedex.jaipongdangdut.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.caldedex.jaipongdangdut.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter();

            saverFilter.addAction("com.caldedex.jaipongdangdut.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.caldedex.jaipongdangdut.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.caldedex.jaipongdangdut.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);

                // Starts as empty rather than null; startSaver and the saver receiver compare
                // names against it.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter();

            loaderFilter.addAction("com.caldedex.jaipongdangdut.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.caldedex.jaipongdangdut.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.caldedex.jaipongdangdut.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.caldedex.jaipongdangdut.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                // Starts as empty rather than null; startLoader and the loader receiver compare
                // names against it.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter();

            updaterFilter.addAction("com.caldedex.jaipongdangdut.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.caldedex.jaipongdangdut.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.caldedex.jaipongdangdut.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so results of work still running no longer reach this
     * instance. The final saveIfChanged still starts a save of the current file when changes are
     * newer than the last save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaches the listeners, since the map can stay reachable through the static cacheMaps
        // and would otherwise call back into this destroyed service.
        if (itemCache != null) {
            itemCache.statusListener = null;
            itemCache.fileDeleteListener = null;
        }

        itemCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are both dereferenced, so the intent must be non-null and
        // carry an action.
        String action = intent.getAction();

        if (action.equals("com.caldedex.jaipongdangdut.AudioCache.action.START")) {
            // No action yet.
        }

        else if (action.equals("com.caldedex.jaipongdangdut.AudioCache.action.SAVE_CACHE")) {
            String audioCacheFileName =
                    intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FILENAME");

            // An empty or missing FILENAME falls back to currentFileKey; when that is empty too,
            // startSaver receives an empty or null name and does nothing.
            if (audioCacheFileName == null || audioCacheFileName.length() == 0) {
                // Default file name to current file key
                if (currentFileKey != null && currentFileKey.length() > 0)
                    audioCacheFileName = currentFileKey;
            }

            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.caldedex.jaipongdangdut.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED the save is skipped unless an item changed after the last
            // successful save.
            if (! onlyIfChanged || hasUnsavedChanges()) {
                saveCache(audioCacheFileName);
            }
        }

        else if (action.equals("com.caldedex.jaipongdangdut.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFileName =
                    intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FILENAME");

            if ((audioCacheFileName == null || audioCacheFileName.length() == 0)) {
                // Default file name to current file key
                if (currentFileKey != null && currentFileKey.length() > 0)
                    audioCacheFileName = currentFileKey;
            }

            // startLoader ignores an empty or null name, so with neither a FILENAME nor a current
            // file nothing is loaded.
            startLoader(audioCacheFileName);
        }

        else if (action.equals("com.caldedex.jaipongdangdut.AudioCache.action.SET_ITEM")) {
            // No action yet.
        }

        else if (action.equals("com.caldedex.jaipongdangdut.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.caldedex.jaipongdangdut.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.caldedex.jaipongdangdut.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.caldedex.jaipongdangdut.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped; the outcome reaches listeners as ALREADY_IN_CACHE or
            // as the download broadcasts.
            downloadWithOptions(fromUri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.caldedex.jaipongdangdut.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load, started by mergeCache, folds
     * another file's map into the current one, deletes that file and marks it not found; a plain
     * load finishes only for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.caldedex.jaipongdangdut.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.jaipongdangdut.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean itemFound = false;

                        if (fileName != null && fileName.length() > 0) {
                            if (!fileName.equals(currentFileKey)) {

                                // Looks up the map stored in cacheMaps under the loaded name; when
                                // none is there, nothing is merged, deleted or broadcast.
                                AudioCacheMap loadedCache = getCacheMap(fileName);

                                if (loadedCache != null) {
                                    // Merge the current cache into the loaded cache,
                                    // which then becomes the current cache.
                                    if (loadedCache != null) {
                                        loadedCache.fileDeleteListener = cacheFileDeleteListener;
                                        loadedCache.statusListener = itemStatusListener;

                                        // The current items are merged into the loaded map, which
                                        // then replaces itemCache and is stored under
                                        // currentFileKey, so the current file name now refers to
                                        // the combined map.
                                        if (loadedCache != itemCache && itemCache != null)
                                            loadedCache.merge(itemCache);

                                        itemCache = loadedCache;

                                        putCacheMap(currentFileKey, itemCache);
                                    }

                                    // The merged file, in the app's private files folder, is
                                    // deleted in the background; the result of the deletion is
                                    // ignored.
                                    File file =
                                            getFileStreamPath(fileName);

                                    String path = file.getAbsolutePath();

                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void result(boolean success) {
                                                // No-op.
                                            }
                                        }).execute(path);
                                    }

                                    // Marking it not found makes later mergeCache calls for this
                                    // name do nothing, since its file is deleted above.
                                    markNotFound(AudioCacheService.this, fileName);

                                    itemFound = true;

                                    if (fileName != null && fileName.length() > 0) {
                                        // Drops the entry under the merged file's name, leaving
                                        // the map reachable only under currentFileKey.
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(fileName);
                                        }
                                    }
                                }
                            }
                        }

                        if (itemFound) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // combined map to the current file.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    }

                    else {

                        // A plain LOADED is ignored unless it names the current file, for example
                        // after selectFile moved to another file while the load ran. loadCacheFor
                        // with true makes the stored map current and merges the previous items
                        // into it; with no stored map it creates an empty one, and its startLoader
                        // call returns at once because loadingFileName still equals this name.
                        if (fileName.equals(currentFileKey)) {
                            loadCacheFor(fileName, true);

                            if (fileName.equals(queuedFileKey))
                                queuedFileKey = "";

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }
                    }
                }
            }

            else if ("com.caldedex.jaipongdangdut.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FILENAME");
                // Only the load in progress matters; results for any other name are dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }

            else if ("com.caldedex.jaipongdangdut.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.jaipongdangdut.extra.MERGE_AND_DELETE", false);

                // For a merge, a missing file is remembered so mergeCache stops asking for it; for
                // the plain load in progress it is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }

            else if ("com.caldedex.jaipongdangdut.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.caldedex.jaipongdangdut.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.caldedex.jaipongdangdut.extra.MERGE_AND_DELETE", false);

                // Failed merges produce no broadcast; only the plain load in progress is reported.
                if (! mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that exact name is already loading;
     * loadingFileName keeps the name until a loader result clears it. A load of another name
     * replaces loadingFileName, so the CANCELLED, FILE_NOT_FOUND and ERROR branches then drop
     * results for the earlier name.
     */
    final void startLoader(String audioFileName) {

        if (audioFileName != null && audioFileName.length() > 0) {
            if (audioFileName.equals(loadingFileName)) {
                // Already loading, ignore.
                return;
            }

            // The loader broadcasts its completed event, back to us.
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.caldedex.jaipongdangdut.extra.FILENAME",
                    audioFileName);
            loadingFileName = audioFileName;

            startService(loadIntent);

            if (audioFileName.equals(queuedFileKey))
                queuedFileKey = "";
        }
    }

    /**
     * Saves the current map under the given name; startSaver also stores the map in cacheMaps
     * under that name.
     */
    private void saveCache(String audioCacheFileName) {
        startSaver(audioCacheFileName, itemCache);
    }

    /**
     * Merges the given cache file into the current cache map, unless it was
     * marked as not found.
     */
    public final void mergeCache(String fileName) {
        // fileName must be non-null, as length() is called first. Names recorded by markNotFound
        // and the current file itself are skipped; otherwise a MERGE_AND_DELETE load is started
        // and AudioCacheLoaderReceiver does the merge. loadingFileName is not set here, so the
        // result is matched by the merge flag instead.
        if (fileName.length() > 0) {
            boolean notFound = false;

            if (fileName.length() > 0) {
                // The same private preferences file and notfound_ prefix that markNotFound writes.
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
            }

            if (!notFound && !fileName.equals(currentFileKey)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.caldedex.jaipongdangdut.extra.FILENAME", fileName);
                loadIntent.putExtra("com.caldedex.jaipongdangdut.extra.MERGE_AND_DELETE", true);

                startService(loadIntent);
            }
        }
    }

    //
    // AudioCacheService cache management API implementation.
    //

    public final boolean hasItem(String key) {
        // Each accessor below returns a neutral value (false, an empty string, the dummy item)
        // while itemCache is null, as after onDestroy.
        if (itemCache != null)
            return itemCache.hasItem(key);
        return false;
    }

    /**
     * Sets the state of the item with the given key.
     * @param key the item key.
     * @param state the cache state.
     */
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (itemCache != null)
            itemCache.setItemState(key, state);
    }

    public final void setItemSize(String key, int size) {
        if (itemCache != null)
            itemCache.setItemSize(key, size);
    }

    /**
     * Sets the state and size of the item with the given key.
     * @param key the item key.
     * @param size the file size.
     * @param state the cache state.
     */
    public final void setItemSize(String key, int size, CacheItem.CacheState state) {
        if (itemCache != null)
            itemCache.setItemSize(key, size, state);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (itemCache != null)
            itemCache.setItemFlag(key, flag);
    }

    public final CacheItem getItem(String key) {
        if (itemCache != null)
            return itemCache.getItem(key);
        return CacheItem.getDummyItem();
    }

    public final String getItemPath(String key) {
        if (itemCache != null)
            return itemCache.getItemPath(key);
        return "";
    }

    public final String getItemPartPath(String key) {
        if (itemCache != null)
            return itemCache.getItemPartPath(key);
        return "";
    }

    public final boolean isCached(String key) {
        if (itemCache != null)
            return itemCache.isCached(key);
        return false;
    }

    /**
     * Switches the current cache file; fileName must be non-null and the same name does nothing.
     * With no current file yet, the current map is merged into the file's map. Otherwise the old
     * map is stored and saved under its name before switching without a merge: with current a,
     * selecting b saves the map as a, then makes b current from cacheMaps or as a fresh empty map
     * whose load is started.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {

            if (itemCache != null) {
                if (fileName.equals(currentFileKey))
                    return;

                if (currentFileKey == null || currentFileKey.length() <= 0) {
                    loadCacheFor(fileName, true);
                    return;
                }
                else {
                    putCacheMap(currentFileKey, itemCache);

                    saveCache(currentFileKey);
                }
            }

            loadCacheFor(fileName, false);
        }
    }

    public final String getCacheDirectory() {
        if (itemCache != null)
            return itemCache.getCacheDirectory();
        return "";
    }

    public final boolean downloadFile(String key) {
        // A plain download: no overwrite, no autoplay.
        return downloadWithOptions(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, is cached with its file present, or a request
     * was sent; false for a null or empty key, no connection, or a null itemCache. A repeated
     * request for a pending key returns true at once, and its autoplay settings are dropped.
     */
    public final boolean downloadWithOptions(String key, boolean overwrite, boolean autoplay,
                PendingIntent autoplayIntent)
    {
        // Check if already in pendingDownloads set
        boolean isPending = isPendingDownload(key);
        if (isPending)
            return true;

        // Check if already in cache
        if (itemCache != null) {
            boolean success = false;

            if (key != null && key.length() > 0) {

                boolean isCached = false;

                // With overwrite the cache lookup is skipped, so the file is downloaded again.
                if (! overwrite)
                    isCached = itemCache.isCached(key);

                if (isCached) {
                    // A cache entry whose file no longer exists falls through to a fresh download.
                    final String toPath = itemCache.getItemPath(key);

                    // Check if the cached file actually exists
                    if (new File(toPath).exists()) {
                        itemCache.setItemState(key, CacheItem.CacheState.READY);

                        broadcastAlreadyInCache(key, toPath);

                        success = true;
                    }
                }

                if (! success) {

                    // Without a connection the item keeps its state and false is returned; no
                    // broadcast reports this.
                    if (ConnectivityChecker.isConnected()) {
                        itemCache.setItemState(key, CacheItem.CacheState.QUEUED);

                        // Creates the cache directory and any parents; when it already exists,
                        // mkdirs returns false and nothing changes.
                        new File(itemCache.getCacheDirectory()).mkdirs();

                        String filePath = itemCache.makeItemPath(key);

                        // Set the cached file name, even though file not yet
                        // downloaded from network.

                        itemCache.setItem(key, filePath);

                        // Now download the file

                        Intent downloadRequest = new Intent(this, FileDownloader.class);
                        downloadRequest.putExtra("com.caldedex.jaipongdangdut.extra.FROM_URI", key);
                        downloadRequest.putExtra("com.caldedex.jaipongdangdut.extra.TO_PATH", itemCache.getItemPath(key));
                        downloadRequest.putExtra("com.caldedex.jaipongdangdut.extra.ACCEPT_HEADER", "audio/*");
                        downloadRequest.putExtra("com.caldedex.jaipongdangdut.extra.AUTOPLAY", autoplay);
                        // Stamps the request with currentFileKey, so FileDownloaderReceiver can
                        // tell later whether the result belongs to the file still current.
                        downloadRequest.putExtra("com.caldedex.jaipongdangdut.extra.AUDIO_CACHE_FILENAME", currentFileKey);
                        downloadRequest.putExtra("com.caldedex.jaipongdangdut.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                            downloadRequest.putExtra("com.caldedex.jaipongdangdut.extra.AUTOPLAY_INTENT", autoplayIntent);
                        downloadRequest.putExtra("com.caldedex.jaipongdangdut.extra.OVERWRITE", overwrite);

                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");

                        downloadRequest.putStringArrayListExtra("com.caldedex.jaipongdangdut.extra.UNACCEPTABLE_MIME_TYPES",
                                    unacceptableMimeTypes);

                        // Starts foreground service and notification for file downloads;
                        // foregroundCount is also incremented. Only a download request that is
                        // actually sent raises it, so a cached key or no network leaves it alone.
                        Notification progressNotification =
                                getNotificationBuilder().setContentText("").build();

                        startForegroundNotification(progressNotification);

                        startService(downloadRequest);

                        // Success so far. The actual outcome is reported
                        // through the file downloader broadcasts.
                        success = true;

                        // Added after the request is sent; the DOWNLOADING broadcast adds the same
                        // key again, which the set ignores.
                        addPendingDownload(key);
                    }
                }
            }

            if (! success) {
                // Was not already in cache, or was not currently connected.
                return false;
            }

            return true;
        }

        return false;
    }

    private void loadCacheFor(String cacheFileName, boolean newCache) {
        // Uses the cache map already known for the file name, or creates an
        // empty one and starts the loader for that file.

        AudioCacheMap fileCache = getCacheMap(cacheFileName);

        // With no stored map, the current map is replaced by an empty one that is registered under
        // the name and filled by the loader; the previous items are not merged in this branch even
        // when newCache is true.
        if (fileCache == null) {
            itemCache = new AudioCacheMap(defaultCacheSize(),
                    cacheFileDeleteListener);

            itemCache.statusListener = itemStatusListener;

            putCacheMap(cacheFileName, itemCache);

            startLoader(cacheFileName);
        }
        else {
            // Reconnect fileCache
            fileCache.fileDeleteListener = cacheFileDeleteListener;
            fileCache.statusListener = itemStatusListener;

            // Only with newCache are the outgoing map's items merged into the stored one;
            // selectFile passes false after saving the outgoing map.
            if (newCache && itemCache != null && fileCache != itemCache) {
                // Merge from previous cache to new cache.
                fileCache.merge(itemCache);
            }

            itemCache = fileCache;
        }

        // Set last, after itemCache already refers to the new file's map.
        currentFileKey = cacheFileName;
    }

    /**
     * Returns true whenever itemCache is set, the key is non-empty, a connection exists and the
     * key is cached, even when the path is empty and nothing is done; otherwise false. The
     * deletion itself ends in the FileDeleteTask callback.
     */
    public final boolean deleteCachedFile(String key) {
        boolean success = false;

        if (itemCache != null) {
            if (key != null && key.length() > 0) {
                if (ConnectivityChecker.isConnected() && itemCache.isCached(key)) {
                    final String path = itemCache.getItemPath(key);

                    if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void result(boolean success) {
                                        if (success) {
                                            // Clears the flag and sets READY, as the branch for an
                                            // already missing file does, then broadcasts DELETED;
                                            // a failed delete broadcasts the formatted error
                                            // instead.
                                            itemCache.setItemFlag(key, false);

                                            itemCache.setItemState(key, CacheItem.CacheState.READY);

                                            broadcastDeleted(key, path);
                                        } else {
                                            String errorMessage =
                                                getString(R.string.unable_to_delete_file, path);
                                            broadcastErrorMessage(key, errorMessage);
                                        }
                                    }
                                }).execute(path);
                            } else {
                                // The file is already gone, so only the entry is reset and no
                                // DELETED broadcast is sent.
                                itemCache.setItemFlag(key, false);

                                itemCache.setItemState(key, CacheItem.CacheState.READY);
                            }
                    }

                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Sends a CANCEL to FileDownloader only for items in QUEUED or DOWNLOADING state; a resulting
     * CANCELLED broadcast lowers foregroundCount in FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (itemCache != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheState state = itemCache.getItemState(key);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    // Cancel the download
                    Intent cancelRequest = new Intent("com.caldedex.jaipongdangdut.FileDownloader.action.CANCEL", null,
                                    getApplicationContext(),
                                    FileDownloader.class);
                    cancelRequest.putExtra("com.caldedex.jaipongdangdut.extra.FROM_URI", key);
                    cancelRequest.putExtra("com.caldedex.jaipongdangdut.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelRequest.putExtra("com.caldedex.jaipongdangdut.extra.AUDIO_CACHE_FILENAME",
                            currentFileKey);

                    startService(cancelRequest);
                }
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at 5000 after a save at 4000 gives true; a SAVED at 6000 makes it
        // false until the next change. Both start at 0, so a fresh service has no unsaved changes.
        return lastChangeTime > lastSaveTime;
    }

    //
    // Cache map functions.
    //

    public static void putCacheMap(String fileName, AudioCacheMap cache) {
        // Static and shared by all instances. A ConcurrentHashMap does not accept null values, so
        // a null cache removes the entry instead; null or empty names are ignored.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(fileName, cache);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns the audio cache map corresponding to the given file name,
     * for use to iterate its contents. Returns null if not found among
     * the currently loaded cache maps.
     * @param fileName the audio cache filename in the app files folder.
     * @return the audio cache.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        // Null or empty names, or no map created yet, give null.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null)
                return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Writes notfound_<name> as true, e.g. name cache1 gives key notfound_cache1. apply() writes
     * to disk in the background but updates the in-memory preferences at once, so mergeCache sees
     * the mark immediately.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs =
            context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String NOTFOUND_PREFIX = "notfound_";

                    editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap cache) {
        // Does nothing for an empty name, a null map, or a name already being saved. Otherwise the
        // map is stored in cacheMaps under the name the saver intent carries before the saver
        // starts.
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && ! fileName.equals(savingFileName)) {
                // The saver broadcasts its saved event, back to us.
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                putCacheMap(fileName, cache);

                saveIntent.putExtra("com.caldedex.jaipongdangdut.extra.FILENAME", fileName);
                savingFileName = fileName;

                // Started as a foreground service, so the saver has to call startForeground soon
                // after it starts on Android O and later.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    private void saveIfChanged() {
        // Saves only the current map, under currentFileKey; with an empty key nothing is saved
        // even when changes exist.
        if (hasUnsavedChanges()) {
            startSaver(currentFileKey, itemCache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.caldedex.jaipongdangdut.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.jaipongdangdut.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.jaipongdangdut.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileKey) {
        Intent intent = new Intent();

        intent.setAction("com.caldedex.jaipongdangdut.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.jaipongdangdut.extra.FILENAME", fileKey);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileKey) {
        Intent intent = new Intent();

        intent.setAction("com.caldedex.jaipongdangdut.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.jaipongdangdut.extra.FILENAME", fileKey);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileKey) {
        Intent intent = new Intent();

        intent.setAction("com.caldedex.jaipongdangdut.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.jaipongdangdut.extra.FILENAME", fileKey);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message; broadcastErrorMessage uses the same action,
     * so receivers tell the two apart by the ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.caldedex.jaipongdangdut.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.jaipongdangdut.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.caldedex.jaipongdangdut.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.jaipongdangdut.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.caldedex.jaipongdangdut.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatus(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();

        intent.setAction("com.caldedex.jaipongdangdut.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, e.g. DOWNLOADING; it must not be null, as name() is
        // called on it.
        intent.putExtra("com.caldedex.jaipongdangdut.extra.STATUS", state.name());
        intent.putExtra("com.caldedex.jaipongdangdut.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void addPendingDownload(String key) {
        // Creates the set on first use; an ArraySet ignores a key already present.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Returns whether the key is in the pending downloads set.
     * @param key the key.
     * @return true if the download of the key is pending.
     */
    final boolean isPendingDownload(String key) {
        return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.caldedex.jaipongdangdut.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.jaipongdangdut.extra.FROM_URI", key);
        intent.putExtra("com.caldedex.jaipongdangdut.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.caldedex.jaipongdangdut.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.jaipongdangdut.extra.FROM_URI", key);
        intent.putExtra("com.caldedex.jaipongdangdut.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.caldedex.jaipongdangdut.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.jaipongdangdut.extra.FROM_URI", key);
        intent.putExtra("com.caldedex.jaipongdangdut.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder() {
        // Built once, with the application context, on the audio_cache channel created in
        // onCreate. Ongoing, so the user cannot swipe it away, and alert-once, so progress updates
        // do not alert again.
        if (notificationBuilder == null) {
            notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Used for every map created here: the field initializer, onCreate and loadCacheFor.
     */
    static int defaultCacheSize() {
        // The capacity of every audio cache map.
        return 1024;
    }
}
