/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist file, checks
 * its age and broadcasts the outcome; EXPAND builds a fuller playlist from the currently loaded
 * one plus four string-array resources and can save it afterwards; SAVE writes the loaded playlist
 * to a file. Every status change goes through setStatus, which keeps it in a volatile field and
 * also writes it to shared preferences, so the static readStatus helpers can report it from other
 * components without an instance. The static loadedPlaylist links the steps: LOAD and EXPAND set
 * it, and EXPAND and SAVE read it. CANCEL is caught in onStartCommand on the main thread, because
 * queued intents are handled one at a time.
 */
package com.caldedex.jaipongdangdut;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    static final String ACTION_CANCEL = "com.caldedex.jaipongdangdut.Audioplayer_1609730394_7798c93921.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.caldedex.jaipongdangdut.Audioplayer_1609730394_7798c93921.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.caldedex.jaipongdangdut.Audioplayer_1609730394_7798c93921.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.caldedex.jaipongdangdut.Audioplayer_1609730394_7798c93921.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.caldedex.jaipongdangdut.Audioplayer_1609730394_7798c93921.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.caldedex.jaipongdangdut.Audioplayer_1609730394_7798c93921.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.caldedex.jaipongdangdut.Audioplayer_1609730394_7798c93921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.caldedex.jaipongdangdut.Audioplayer_1609730394_7798c93921.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.caldedex.jaipongdangdut.Audioplayer_1609730394_7798c93921.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.caldedex.jaipongdangdut.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.caldedex.jaipongdangdut.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.jaipongdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.caldedex.jaipongdangdut.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.caldedex.jaipongdangdut.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.jaipongdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.jaipongdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.caldedex.jaipongdangdut.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.jaipongdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The store used by the most recent load or save, kept in a field so that onStartCommand and
     * onDestroy can mark it CANCELLED from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports itself as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives each service instance, which IntentService destroys once its
     * queue is empty; other classes reach it through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcaster;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1609730394_7798c93921_PlaylistManager");
    }

    /*package*/ static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the store finished neither cancelled nor failed and the file
     * is fresh enough. Otherwise it returns null, with status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING when the store reports that it was cancelled.
     */
    private Playlist loadPlaylist(String filename, long expiryMilliSecs) {
        loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the moment the request started
                // rather than from when reading finished.
                long loadTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = loadTimestamp - loader.savedTime;
                    // A limit of 0 or less skips the check. A negative age means the saved time
                    // lies in the future, and it counts as stale too. With a limit of 86400000 ms,
                    // a file saved 90000000 ms earlier is stale, while one saved 3600000 ms
                    // earlier is fresh.
                    if ((expiryMilliSecs > 0) && ((age < 0) || age > expiryMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before the caller sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    //This method works independently of the instance; therefore, it can be used by other classes.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.caldedex.jaipongdangdut.Audioplayer_1609730394_7798c93921.PlaylistManager", MODE_PRIVATE);
        // The stored value is a PlaylistStatus name written by saveStatus; UNKNOWN is returned
        // when the key has never been written.
        if ((sharedPref != null) && sharedPref.contains("STATUS")) {
            String statusName = sharedPref.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Matches the start of every action and broadcast constant above, but not the extra keys,
     * which use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.caldedex.jaipongdangdut.Audioplayer_1609730394_7798c93921.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails early with ERROR_SAVING, and the
        // error broadcast carries the filename only when it is not null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before writing so that isSavingOrExpanding reports true and onDestroy leaves the
        // store running during the write.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted copy under the STATUS key in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
                "com.caldedex.jaipongdangdut.Audioplayer_1609730394_7798c93921.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before the next step,
                // and readStatus elsewhere sees it at once.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must call setStatus before sending an error; that
        // status is what tells receivers which failure occurred.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These read only the persisted status, so a status written before the process stopped keeps
     * being reported until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, which runs before any onHandleIntent; every broadcast in this
        // class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Cancel the loader unless a save is in progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        // Unlike the store, the expander is cancelled whenever it is scanning or expanding,
        // whatever the status.
        if ((expander != null) && (expander.isScanning() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even with intents still queued;
                // onDestroy then cancels any running store or expander.
                stopSelf();
            }
        }
        // CANCEL is still handed to super, which queues it; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                //Files older than a day are treated as stale by default.
                // The default applies only when the extra is absent; createLoadIntent always sends
                // 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, because a cancelled load
                    // also returns null and must be reported as CANCELLED_LOADING rather than
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) { //Failed to load playlist.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers of PLAYLIST_LOADED can
                            // fetch it with getLoadedPlaylist; only the filename and id travel in
                            // the intent.
                            setLoadedPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is turned off for an empty filename. A null filename still lets the
                    // flag through, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Checked before any resource is read, so a service already cancelled skips
                    // the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                // The original playlist's description, image URL, author and genre
                                // are copied onto the expander before expand and build run.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation takes priority over any result, so a cancelled expansion is
                    // never stored or broadcast.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist, so a later SAVE writes the expanded
                            // version.
                            setLoadedPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
                        // with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing has been loaded, so no playlist id is known and the error broadcast
                    // carries neither an id nor a filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever loadedPlaylist holds at this moment, either the loaded playlist
                // or the expanded one.
                Playlist playlist = AudioplayerPlaylistManager.getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand.
            }
        }
    }
}
