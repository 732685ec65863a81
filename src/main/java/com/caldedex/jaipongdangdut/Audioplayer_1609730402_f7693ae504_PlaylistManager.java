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

/**
 * Loads playlists from disk into memory, expands them, and saves the current
 * playlist to storage.
 */
public class Audioplayer_1609730402_f7693ae504_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, but extras use the shorter EXTRA_PREFIX, so
     * senders and receivers must take the constants from this class rather than rebuild the
     * strings.
     */
    protected static final String ACTION_PREFIX = "com.caldedex.jaipongdangdut.Audioplayer_1609730402_f7693ae504.PlaylistManager.";

    /**
     * The prefix of the intent extras
     */
    private static final String EXTRA_PREFIX = "com.caldedex.jaipongdangdut.PlaylistManager.";

    /**
     * The name of the shared preferences holding the status
     */
    private static final String PREFERENCES_NAME = "com.caldedex.jaipongdangdut.Audioplayer_1609730402_f7693ae504.PlaylistManager";

    /**
     * The preference key of the status
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * The intent action to load a playlist
     */
    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * The intent action to save a playlist
     */
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * The intent action to cancel saving or loading a playlist
     */
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The intent action to expand the loaded playlist
     */
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Intent extra for the playlist filename
     */
    public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Intent extra for the playlist id
     */
    public static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Extra for the resource ID of the audio resource array to be converted
     * into a playlist
     */
    protected static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Extra for the resource ID of the titles array to be converted into a
     * playlist
     */
    protected static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Extra for the resource ID of the descriptions array to be converted into
     * a playlist
     */
    protected static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra for the resource ID of the track types array to be converted into a
     * playlist
     */
    protected static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Extra for the maximum age of the saved playlist in milliseconds. Zero or
     * less means the playlist never expires.
     */
    private static final String MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Whether or not to save the playlist after expanding it
     */
    public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The intent action to notify the rest of the app that the PlaylistManager
     * has successfully loaded a playlist from disk
     */
    protected static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * The intent action to notify the rest of the app that the PlaylistManager
     * has tried but failed to load a playlist from disk
     */
    protected static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The intent action to notify the rest of the app that the PlaylistManager
     * has expanded the playlist
     */
    protected static final String PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The intent action to notify the rest of the app that the PlaylistManager
     * has successfully saved the playlist to disk
     */
    protected static final String PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * The action to notify the rest of the app that the PlaylistManager service
     * has encountered an error loading a playlist from disk, expanding the
     * playlist, or saving the playlist to disk
     */
    protected static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra for sending the current status
     */
    protected static final String STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist loaded into memory
     */
    private static Playlist loadedPlaylist;

    /**
     * The playlist store
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * The playlist expander
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Whether the user has cancelled the current operation
     */
    private volatile boolean cancelled;

    /**
     * Constructs a PlaylistManager instance
     */
    public Audioplayer_1609730402_f7693ae504_PlaylistManager() {
        // IntentService uses this name for its worker thread; onHandleIntent runs there, one
        // queued intent at a time.
        super("Audioplayer_1609730402_f7693ae504_PlaylistManager");
    }

    /**
     * Called when the service is created
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get the manager for sending broadcasts locally
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Signals the service to stop as soon as possible when a cancel intent
     * arrives.
     * 
     * @param intent the start intent
     * @param flags the start flags
     * @param startId the ID of the start request
     * 
     * @return the start mode
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may still be busy on the worker
        // thread, so a cancel has to act here; queued behind the running job, it would only arrive
        // after that job had finished.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is volatile so the worker thread sees it. Nothing in this class ever
                // sets it back to false.
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued to the worker thread, where onHandleIntent treats it
        // as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Interrupts loading or expanding a playlist.
     */
    @Override
    public void onDestroy() {
        // Cancel the playlist store unless a save is in progress
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null
                && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
            this.playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }

        // Tell the playlist expander to stop
        if (this.expander != null && (this.expander.isScanning() || this.expander.isExpanding())) {
            this.expander.cancel();
        }

        super.onDestroy();

    }

    /**
     * Loads, expands or saves a playlist
     * 
     * @param intent The intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the desired action
        // 获取所需的操作
        if (intent != null) {
            final String action = intent.getAction();

            // Load a playlist from disk
            // 从磁盘加载播放列表
            if (ACTION_LOAD.equals(action)) {
                // Every status change is also written to shared preferences, so readStatus,
                // isLoading and isSaving report it without a reference to this service.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME);

                // The maximum age of the saved playlist
                long maxAgeMs = intent.getLongExtra(MAX_AGE, DateUtils.DAY_IN_MILLIS);

                // Fail if no filename was given
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Attempt to load the playlist
                // 尝试加载播放列表
                final Playlist playlist = loadPlaylist(filename, maxAgeMs);

                // Exit if cancelled
                // 如果取消退出
                if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

                // Notify the app if the playlist could not be loaded
                else if (playlist == null) {
                    final Intent msg = new Intent();
                    msg.setAction(PLAYLIST_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    msg.putExtra(STATUS, this.status.name());
                    msg.putExtra(FILENAME, filename);

                    broadcastManager.sendBroadcast(msg);
                }

                // Success! Notify the app that the playlist is ready
                else {
                    if (playlist != null) {
                        final Intent msg = new Intent();
                        msg.setAction(PLAYLIST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The field is static, so it outlives this service instance. It is set
                        // before the broadcast, so receivers can read it through
                        // getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        msg.putExtra(FILENAME, filename);
                        msg.putExtra(PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(msg);
                    }
                }
            }

            // Expand the loaded playlist with the track resource arrays
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Start from the playlist loaded into memory
                final Playlist parentPlaylist = getLoadedPlaylist();
                // Expanding needs a playlist already in memory, either from ACTION_LOAD or from
                // setLoadedPlaylist.
                if (parentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = parentPlaylist.id;
                // Each resource id defaults to 0, which is never a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it. Callers must therefore
                // supply all four arrays.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);
                // A missing filename still passes this test ("".equals(null) is false), and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean savePlaylist = ("".equals(filename) == false)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // Exit if cancelled
                // 如果取消退出
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylist.id);
                    return;
                }

                // Skip it if it doesn't exist (and if the user didn't cancel)
                else if (parentPlaylist != null) {
                    Resources resources = getResources();

                    // Expand it into a playlist with full info on every track
                    if (resources != null) {

                        // Create a new expander
                        this.expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.title);
                        if (this.expander != null) {

                            // Load the arrays with the audio files, titles,
                            // descriptions and track types
                            String[] strFiles = resources.getStringArray(filesResId);
                            String[] strTitles = resources.getStringArray(titlesResId);
                            String[] strDescrs = resources.getStringArray(descrResId);
                            String[] strTrackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the old settings
                            // 复制旧设置
                            this.expander.sortOrder = parentPlaylist.sortOrder;
                            this.expander.shuffleMode = parentPlaylist.shuffleMode;
                            this.expander.repeatMode = parentPlaylist.repeatMode;
                            this.expander.shuffleSeed = parentPlaylist.shuffleSeed;

                            // Expand the playlist
                            expandedPlaylist = this.expander.expand(strFiles, strTitles, strDescrs,
                                    strTrackTypes).build();
                        }
                    }
                }

                // Exit if the expander was cancelled
                if (this.expander != null) {
                    // The expander can be cancelled from the main thread while expand runs.
                    // Checking here keeps a cut-short result from being published or saved.
                    if (this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }

                // The playlist was expanded
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Notify the app that the expanded playlist is ready
                    if (expandedPlaylist != null) {
                        final Intent msg = new Intent();
                        msg.setAction(PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the in-memory one before receivers are
                        // told.
                        loadedPlaylist = expandedPlaylist;
                        msg.putExtra(PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(msg);
                    }

                    // Save the expanded playlist if requested
                    if (savePlaylist) {
                        // The save starts only after PLAYLIST_EXPANDED has gone out, so receivers
                        // see EXPANDED first, then SAVING followed by SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }

                // Something went wrong expanding the playlist. Notify the app
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            // Action for saving a playlist
            // 操作来保存播放列表
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever is in memory. If nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
            }

            // Cancelling is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {
                // no op
            }
        }
    }

    /**
     * Loads a playlist
     * 
     * @param filename the filename
     * @param maxAgeMs the maximum age in milliseconds
     * 
     * @return the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        // 新建播放列表存储
        this.playlistStore = new Playlist.PlaylistStore();
        if (this.playlistStore != null) {
            Playlist playlist = null;
            long loadedTime;
            long ms;
            try {
                // 获得当前时间，单位：毫秒
                loadedTime = System.currentTimeMillis();
                // Read the playlist file
                this.playlistStore.load(this, filename);
                // Stop if loading was cancelled or failed
                if (this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
                    // A failure is an error loading; a cancel is left for onHandleIntent to
                    // detect and report.
                    if (this.playlistStore.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Make sure it hasn't expired
                ms = loadedTime - this.playlistStore.savedTime;
                // Example: savedTime 1000 and loadedTime 1000 + 25 h give ms = 25 h, which exceeds
                // a one-day maxAgeMs, so the result is STALE. A negative age, meaning the saved
                // time lies after now, is also treated as stale.
                if (maxAgeMs > 0 && (ms < 0 || ms > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Convert the stored data to an in-memory playlist
                playlist = this.playlistStore.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Saves a playlist to storage
     * 
     * @param playlist the playlist
     * @param filename the filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Don't waste our time saving a playlist that doesn't exist
        // 不要浪费我们的时间来节省一个不存在的播放列表
        if (playlist == null || filename == null || "".equals(filename)) {
            // A null playlist, or a null or empty filename, fails before any store is created.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        else {
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist to disk
            // 保存播放列表到磁盘
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                // SAVED is broadcast only when save returns without throwing.
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets and saves the current status
     * 
     * @param status the status to save
     */
    private void setStatus(PlaylistStatus status) {
        // The field is volatile, so onDestroy on the main thread sees the latest status.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Broadcasts the most recent error together with the current status
     * 
     * @param filename the filename used by a save or load operation
     * 
     * @param playlistId the playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra lets receivers tell which step failed or was cancelled, since every
        // failure uses the same ERROR action.
        msg.putExtra(STATUS, this.status.name());
        if (filename != null) {
            msg.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Saves the status in the shared preferences
     * 
     * @param key the preference key
     * 
     * @param status the status to save
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, blocking the calling thread; for work done in
                // onHandleIntent that is the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends an intent notifying the app that a playlist was saved.
     * 
     * @param filename the filename of the saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(FILENAME, filename);

        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Gets the playlist loaded from disk into memory
     * 获取从磁盘加载到内存中的播放列表
     * 
     * @return the current playlist
     */
    static Playlist getLoadedPlaylist() {
        // The field is static, so this stays valid after the service is destroyed, for as long as
        // the process lives.
        return Audioplayer_1609730402_f7693ae504_PlaylistManager.loadedPlaylist;
    }

    /**
     * Updates the loaded playlist in memory
     * 更新内存中装入的播放列表
     * 
     * @param playlist the updated playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1609730402_f7693ae504_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Creates the intent to load a playlist from disk
     * 
     * @param context the context
     * @param filename the playlist filename
     * 
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent action = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1609730402_f7693ae504_PlaylistManager.class);
        action.putExtra(FILENAME, filename);
        // MAX_AGE is private, so this helper is the only way outside this class to turn off
        // expiry; other load intents get the one-day default.
        action.putExtra(MAX_AGE, 0L);

        return action;
    }

    /**
     * Gets the prefix of the actions and broadcasts of this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Gets the current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The default status
        // 默认状态
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Get the status from SharedPrefs, returning UNKNOWN if there's no
        // STATUS value
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Checks if the playlist is being expanded
     * 
     * @param context The context
     * 
     * @return Returns true if the playlist is current being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // This reads the persisted status, so it reports the last setStatus call even after the
        // service has stopped.
        return PlaylistStatus.EXPANDING == status;
    }

    /**
     * Checks if the playlist is being loaded
     * 
     * @param context The context
     * 
     * @return Returns true if the playlist is current being expanded or loaded
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading, and isSaving counts it too, since an expansion may end with
        // a save.
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Checks if the playlist is being saved
     * 如果播放列表正在保存，则检查
     * 
     * @param context The context
     * 
     * @return Returns true if the playlist is current being expanded or saved
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

}
