/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a saved playlist
 * file, EXPAND builds a new playlist from the current one and four string array resources, and
 * SAVE writes the current playlist to a file. CANCEL is handled in onStartCommand on the main
 * thread, which flags the service and cancels the running store or expander. Each step records a
 * PlaylistStatus in a field and in private shared preferences, and reports its outcome through
 * local broadcasts. The static currentPlaylist links the jobs, so EXPAND and SAVE need an earlier
 * load, expand or setCurrentPlaylist call.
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

public class Audioplayer_1609730401_a07dd44ac9_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.caldedex.jaipongdangdut.Audioplayer_1609730401_a07dd44ac9.PlaylistManager.";

    // Name of the shared preferences file holding the status.
    private static final String PREFS_NAME = "com.caldedex.jaipongdangdut.Audioplayer_1609730401_a07dd44ac9.PlaylistManager";

    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = "com.caldedex.jaipongdangdut.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.caldedex.jaipongdangdut.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.caldedex.jaipongdangdut.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.caldedex.jaipongdangdut.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.jaipongdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.jaipongdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.jaipongdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.jaipongdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.caldedex.jaipongdangdut.PlaylistManager.extra.STATUS";

    static final String STATUS = "STATUS"; // Key for getting/setting status.

    static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save on the worker thread and cancelled from the main thread, so
     * both threads must see the latest store.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL in onStartCommand and read by the worker between steps.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance and can be read by getCurrentPlaylist without
     * one.
     */
    private static Playlist currentPlaylist;

    /**
     * Create a LOAD intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609730401_a07dd44ac9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off, so a file of any age loads; without this extra,
        // onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from a file. Returns null if the file is missing, can't be read,
     * the load was cancelled or failed, or the file is older than a positive maxAgeMillisecs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Each call stores a new store in the field, so a CANCEL or onDestroy targets the load now
        // running.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                final long loadStartTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read sets no status here and returns null; the caller reports it.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is measured from when this load started to the time stored in the file.
                    final long ageMilliSecs = loadStartTimestamp - loader.savedTime;
                    // Example: with a max of 3000 ms and a file saved 5000 ms before the load, the
                    // age is 5000, so the status is STALE and null is returned. A saved time later
                    // than the start gives a negative age, which is also STALE when the max is
                    // positive.
                    if (maxAgeMillisecs <= 0L || (ageMilliSecs >= 0L && ageMilliSecs <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about a fresh load, and before the LOADED
                        // broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before the wider IOException, so a missing file
                // gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the status of the last task we did.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads from preferences, not the field, so any component can ask for the status of the
        // last job without holding the service.
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );
        if (sharedPreferences == null || !sharedPreferences.contains(STATUS)) {
            return PlaylistStatus.UNKNOWN;
        }
        final String status = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        // name.
        return PlaylistStatus.valueOf(status);
    }

    /**
     * Get the prefix of this service's actions and broadcasts.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Set current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to a file and set the status depending on the result.
     * A PLAYLIST_SAVED broadcast is sent on success, an ERROR broadcast on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, null filename or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // saved turns true only if save returns without throwing.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the current status and set the status to shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so a broadcastError that follows reads the new status.
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Broadcast a PLAYLIST_SAVED event.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save a status string in shared prefs with the key.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error together with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is sent along, so callers set the failure status before they broadcast.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the current playlist if there is one; otherwise return null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return if the playlist is expanding or not.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Looks only at the last status stored in preferences.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return if the playlist is loading or expanding or not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return if the playlist is saving or expanding or not.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1609730401_a07dd44ac9_PlaylistManager() {
        super("Audioplayer_1609730401_a07dd44ac9_PlaylistManager");
    }

    /**
     * Initialize the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so broadcasts work only after onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stop the service and cancel running jobs if necessary.
     */
    @Override
    public void onDestroy() {
        // While a save is under way the store is left to finish, so the file is not cut short;
        // otherwise a loading or saving store is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isScanning() || expander.isExpanding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Load a playlist file.
                // LOADING is stored before the filename is checked, so a blank name still passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) { // Not blank filename.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation, whether the service flag, the store's state or the
                    // expander's state, wins over the load result and gives CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast ACTION_PLAYLIST_LOADED.
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only when the load succeeds and was not
                                // cancelled.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Broadcast ACTION_PLAYLIST_NOT_LOADED.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // A cancelled load is reported through an ERROR broadcast, not NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else { // Blank filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) { // Expand the current playlist with tracks from string array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taken once, so a concurrent setCurrentPlaylist does not change the parent
                // partway through the expansion.
                final Playlist parentPlaylist = currentPlaylist;
                if (parentPlaylist != null) {
                    final String loadingPlaylistId = parentPlaylist.id;
                    // Each extra is expected to be the id of a string array resource and defaults
                    // to 0 when absent.
                    final int filesTypedArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesTypedArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsTypedArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesTypedArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrived before the expansion starts stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylist.id);
                        return;
                    } else if (parentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new expander replaces the field, so a CANCEL or onDestroy from
                            // this point cancels this expansion.
                            expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.title);
                            if (expander != null) {
                                final String filesArray[] = resources.getStringArray(filesTypedArrayId);
                                final String titlesArray[] = resources.getStringArray(titlesTypedArrayId);
                                final String descriptionsArray[] = resources.getStringArray(descriptionsTypedArrayId);
                                final String trackTypesArray[] = resources.getStringArray(trackTypesTypedArrayId);
                                // The new playlist keeps the parent's source path, cache
                                // directory, source URI and extra data.
                                expander.sourcePath = parentPlaylist.sourcePath;
                                expander.cacheDir = parentPlaylist.cacheDir;
                                expander.sourceUri = parentPlaylist.sourceUri;
                                expander.extra = parentPlaylist.extra;
                                playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel during the expansion wins over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadingPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Given the expanded playlist, before currentPlaylist is swapped for it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Broadcast ACTION_PLAYLIST_EXPANDED.
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the parent as current before the
                            // EXPANDED broadcast is sent.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners hear of the
                        // expansion first and of the SAVED or ERROR outcome later.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadingPlaylistId);
                    }
                } else { // No current playlist.
                    // EXPAND without a current playlist fails with no filename or id in the
                    // broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) { // Save the current playlist to a file.
                // SAVING is stored even if savePlaylist then rejects a null playlist or blank
                // filename and sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here because onHandleIntent runs queued intents one after
            // another, so a CANCEL queued there would only run after the current job ends.
            if (ACTION_CANCEL.equals(action)) { // Flag the cancellation and stop the running loader and expander.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent; for CANCEL, onHandleIntent matches none of its actions
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
