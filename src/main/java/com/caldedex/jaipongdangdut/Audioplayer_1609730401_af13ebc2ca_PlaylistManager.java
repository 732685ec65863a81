/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome through local broadcasts. Each action in onHandleIntent moves a PlaylistStatus through
 * setStatus, which keeps it in a field and also commits it to private SharedPreferences, so the
 * static getStatus helpers can read it from any ContextWrapper. The loaded or expanded playlist
 * goes into the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or a
 * setCurrentPlaylist call has to come first. CANCEL is acted on in onStartCommand, before the
 * intent is queued, by setting a flag and cancelling the live store and expander.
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

public class Audioplayer_1609730401_af13ebc2ca_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance. LOAD and EXPAND replace it and SAVE reads it, as
   * do the static accessors.
   */
  private static Playlist currentPlaylist;
  /**
   * Replaced for each load and save. It is volatile because onStartCommand and onDestroy, on the
   * main thread, mark it cancelled while the worker thread is using it.
   */
  private volatile Playlist.PlaylistStore store;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only a CANCEL intent sets this, and nothing here clears it on the same instance. LOAD and
   * EXPAND both check it.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast
   * read it for their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1609730401_af13ebc2ca_PlaylistManager()
  {
    // The string is the name IntentService gives its worker thread.
    super("Audioplayer_1609730401_af13ebc2ca_PlaylistManager");
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
   * status is left as the caller set it; a failure is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.store = new Playlist.PlaylistStore();
    Playlist playlist = null;
    if (this.store != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The clock is read before the load, so the age is measured from when the read started.
        long now = System.currentTimeMillis();
        this.store.load(this, fileName);
        if ((!this.store.isCancelled()) && (!this.store.isFailed()))
        {
          // Example: with maxAgeMillis at one day (86,400,000 ms), a file saved 25 hours earlier
          // gives an age of 90,000,000 ms, so the status is STALE and null is returned. A
          // maxAgeMillis of 0 skips this check.
          long age = now - this.store.savedTime;
          // a negative age means the stored time lies in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.store.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears about the playlist before onHandleIntent stores it in
          // currentPlaylist and broadcasts.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.store.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // This catch has to come before the IOException one because FileNotFoundException is a
        // subclass of it. A missing file is reported as NOT_FOUND, separately from read errors.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Both catch blocks fall through to here, so the status is set exactly once.
      setStatus(errorStatus);
    }
    return playlist;
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    // The max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
    // onHandleIntent would fall back to a one-day default.
    Intent intent = new Intent("com.caldedex.jaipongdangdut.Audioplayer_1609730401_af13ebc2ca.PlaylistManager.action.LOAD", null, context, Audioplayer_1609730401_af13ebc2ca_PlaylistManager.class);
    intent.putExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private void broadcastError(String fileName, String playlistId)
  {
    // Reads this.status, so callers set the status first. Receivers get a FILENAME or PLAYLIST_ID
    // extra only when that argument is non-null.
    Intent intent = new Intent();
    intent.setAction("com.caldedex.jaipongdangdut.Audioplayer_1609730401_af13ebc2ca.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // Routing every change through here keeps the field and the stored copy in step. commit writes
    // synchronously, so a getStatus call made right after sees the new value.
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.caldedex.jaipongdangdut.Audioplayer_1609730401_af13ebc2ca.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // The enum name is stored so that getStatus can rebuild the value with valueOf.
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, or a null or empty file name, skips the save and falls to ERROR_SAVING
    // below. An IOException from save ends up there too.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.store = new Playlist.PlaylistStore(playlist);
      if (this.store == null)
        return;
      try
      {
        this.store.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        // A successful save sends PLAYLIST_SAVED and returns early, which keeps it away from the
        // error report below.
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.caldedex.jaipongdangdut.Audioplayer_1609730401_af13ebc2ca.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  public static String getActionPrefix()
  {
    // The action and broadcast names used in this class begin with this prefix. The extra keys use
    // a different one.
    return "com.caldedex.jaipongdangdut.Audioplayer_1609730401_af13ebc2ca.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    // Reads the stored copy rather than the field, so code outside the service sees the same
    // status. It is UNKNOWN when nothing has been stored yet.
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.caldedex.jaipongdangdut.Audioplayer_1609730401_af13ebc2ca.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    // Lets other code seed the playlist, so EXPAND or SAVE can run without a prior LOAD.
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The service needs this before any intent is handled, because every branch of onHandleIntent
    // may broadcast.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the recorded status is SAVING, the store is left alone, so a running save is not cut
    // short. Otherwise a store that is still loading or saving is marked CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isLoading()) || (this.store.isSaving())))
      this.store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isExpanding()) || (this.expander.isScanning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.caldedex.jaipongdangdut.Audioplayer_1609730401_af13ebc2ca.PlaylistManager.action.LOAD".equals(action))
      {
        // Set first, so isLoadingOrExpanding reports true while the file is being read.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent.
        long maxAgeMillis = intent.getLongExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A null or empty name is reported as ERROR_LOADING without the store being touched.
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // Checked after loadPlaylist returns, so even a playlist that loaded in full is dropped
        // and CANCELLED_LOADING is sent. The expander checked here may be left over from an
        // earlier EXPAND.
        if ((this.cancelled) || ((this.store != null) && (this.store.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Intent resultIntent;
        if (loadedPlaylist != null)
        {
          if (loadedPlaylist != null)
          {
            resultIntent = new Intent();
            resultIntent.setAction("com.caldedex.jaipongdangdut.Audioplayer_1609730401_af13ebc2ca.PlaylistManager.broadcast.PLAYLIST_LOADED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only on success, so a failed load keeps the previous
            // playlist.
            currentPlaylist = loadedPlaylist;
            resultIntent.putExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.FILENAME", fileName);
            resultIntent.putExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(resultIntent);
          }
          return;
        }
        resultIntent = new Intent();
        resultIntent.setAction("com.caldedex.jaipongdangdut.Audioplayer_1609730401_af13ebc2ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is STALE, NOT_FOUND or ERROR_LOADING.
        resultIntent.putExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.STATUS", this.status.name());
        resultIntent.putExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(resultIntent);
        return;
      }
      if ("com.caldedex.jaipongdangdut.Audioplayer_1609730401_af13ebc2ca.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND works on currentPlaylist. When there is none, it goes straight to ERROR_EXPANDING
        // with neither name nor id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // All four array ids need to be supplied. The default 0 is not a valid resource id, and
          // getStringArray throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.FILENAME");
          // A save needs both the flag and a name that is not empty. A null name with the flag set
          // gets through here, but savePlaylist then rejects it as ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // A CANCEL that arrived before expansion began ends the request here.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander takes the id and title, the metadata fields are copied onto it, the
              // four string arrays go to expand, and build produces the new playlist.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.author = playlist.author;
                this.expander.imageUrl = playlist.imageUrl;
                this.expander.genre = playlist.genre;
                this.expander.language = playlist.language;
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel during expansion wins even if build returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent resultIntent = new Intent();
              resultIntent.setAction("com.caldedex.jaipongdangdut.Audioplayer_1609730401_af13ebc2ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the current one, so a later SAVE writes the
              // expanded version.
              currentPlaylist = expandedPlaylist;
              resultIntent.putExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(resultIntent);
            }
            if (saveAfterExpanding)
            {
              // Saving happens within the same intent, so the status moves from EXPANDED through
              // SAVING to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.caldedex.jaipongdangdut.Audioplayer_1609730401_af13ebc2ca.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever currentPlaylist holds, and fails as ERROR_SAVING when it is null or
        // the name is missing.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.caldedex.jaipongdangdut.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.caldedex.jaipongdangdut.Audioplayer_1609730401_af13ebc2ca.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // a cancel request has to act at once, not after the queued work
    if ((intent != null) && ("com.caldedex.jaipongdangdut.Audioplayer_1609730401_af13ebc2ca.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // This runs on the main thread for each start request. The flag, the store and the expander
      // are all marked at once, so work already running on the worker thread sees the cancel.
      this.cancelled = true;
      if (this.store != null)
        this.store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
