/*
 * Shows the playlist's tracks in a two-column list. It binds AudioCacheService and selects
 * CACHE_FILE once connected. It asks the playlist manager to load PLAYLIST_FILE and listens for
 * its local broadcasts: NOT_LOADED starts an expansion from the track arrays, and LOADED or
 * EXPANDED redraws the list. A tap hands the track to ItemLoader, whose listener calls
 * playLoadedItem and may first store errorMessage. A long press fills the info fields and
 * infoReady, which onCreateDialog reads to build dialog 2, while dialog 3 shows progress.
 * cacheService stays null until the service connects.
 */
package com.caldedex.jaipongdangdut;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The player screen: the playlist's tracks in a grid. A tap plays a track, downloading it into the
 * audio cache first; a long press shows its tags.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Used as both the playlist's file name and the name given to the base playlist built in
     * expandPlaylist.
     */
    static final String PLAYLIST_FILE = "playlist";

    /**
     * The cache file chosen on the cache service as soon as it is bound.
     */
    static final String CACHE_FILE = "audio_cache";

    /**
     * The message of the latest failed item load.
     */
    String errorMessage;

    // The fields of the track info dialog (dialog 2).
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl;

    /**
     * onCreateDialog builds dialog 2 only while this is true; otherwise the superclass returns no
     * dialog.
     */
    boolean infoReady;

    /**
     * Null before onServiceConnected and after a disconnect; play and showTrackInfo use it without
     * a check.
     */
    CacheServiceApi cacheService;

    /**
     * Kept so cancelTrackInfoLookup can stop a lookup that is still running before a new one
     * starts.
     */
    private TrackInfoLookup infoLookup;

    private final ArrayList<AudioItem> tracks = new ArrayList<>();

    private final TrackAdapter adapter = new TrackAdapter();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<CacheServiceApi>) binder).getService();
            cacheService.selectFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter lists only three actions, so LOADED and EXPANDED both end in
            // showPlaylist.
            if (Audioplayer_1609730402_f7693ae504_PlaylistManager.PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandPlaylist();
            else
                showPlaylist();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1609730402_f7693ae504_PlaylistManager.PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1609730402_f7693ae504_PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1609730402_f7693ae504_PlaylistManager.PLAYLIST_EXPANDED);
        // A filter must list every category an intent carries, so broadcasts that add
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so a quick result is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1609730402_f7693ae504_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Mirrors the bindService call in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Sets a base playlist and expands it from the app's track arrays, saving it afterwards.
     */
    private void expandPlaylist() {
        // Set before the EXPAND intent is sent, so the expansion has a base playlist built from
        // PLAYLIST_FILE and the app name.
        Audioplayer_1609730402_f7693ae504_PlaylistManager.setLoadedPlaylist(
                new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
        Intent expand = new Intent(Audioplayer_1609730402_f7693ae504_PlaylistManager.ACTION_EXPAND,
                null, this, Audioplayer_1609730402_f7693ae504_PlaylistManager.class);
        // The four arrays are passed by resource id and read in parallel, one entry per track.
        expand.putExtra(Audioplayer_1609730402_f7693ae504_PlaylistManager.FILES_RES_ID, R.array.track_files);
        expand.putExtra(Audioplayer_1609730402_f7693ae504_PlaylistManager.TITLES_RES_ID, R.array.track_titles);
        expand.putExtra(Audioplayer_1609730402_f7693ae504_PlaylistManager.DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        expand.putExtra(Audioplayer_1609730402_f7693ae504_PlaylistManager.TRACK_TYPES_RES_ID, R.array.track_types);
        expand.putExtra(Audioplayer_1609730402_f7693ae504_PlaylistManager.FILENAME, PLAYLIST_FILE);
        // The expanded playlist is written back to PLAYLIST_FILE.
        expand.putExtra(Audioplayer_1609730402_f7693ae504_PlaylistManager.SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void showPlaylist() {
        // Replaces the whole list rather than adding to it, then redraws every row.
        tracks.clear();
        tracks.addAll(Audioplayer_1609730402_f7693ae504_PlaylistManager.getLoadedPlaylist().tracks);
        adapter.notifyDataSetChanged();
    }

    void play(AudioItem item) {
        // Cleared so a failed load can only show a message stored by its own listener.
        errorMessage = null;
        new ItemLoader(this, cacheService, item, new ItemLoadListener(this, item)).load();
    }

    /**
     * Plays a loaded item: at once if it was in the cache already, else as the autoplay setting
     * says; a failed load shows its message.
     */
    static void playLoadedItem(AudioplayerActivity activity, AudioItem item, ItemResult result) {
        // A null path marks a failed load.
        if (result.path == null) {
            Toast.makeText(activity, activity.errorMessage, Toast.LENGTH_LONG).show();
        }
        else if (result.cached || PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(SettingsActivity.AUTOPLAY, true)) {
            // Example: a fresh download with autoplay turned off is cached but not played; with
            // the setting unset it defaults to true and plays.
            activity.startService(AudioService.createPlayIntent(activity, result.path));
        }
    }

    /**
     * Shows dialog 3 while the item's tags are read from its cached file, then dialog 2 with them.
     */
    void showTrackInfo(AudioItem item) {
        // Stops an earlier lookup, so its late result cannot overwrite the fields for this track.
        cancelTrackInfoLookup(this);
        infoReady = false;
        showDialog(3);
        // An uncached track has no file to read, so its fields come from the item alone.
        if (!cacheService.isCached(item.url)) {
            runOnUiThread(new ResetTrackInfoTask(this, item));
            return;
        }
        // The cached file's path is read on a background thread; success goes to the callback, and
        // failure goes to the error task.
        infoLookup = new TrackInfoLookup(new TrackInfoCallback(this, item), new TrackInfoErrorTask(this));
        infoLookup.execute(cacheService.getItemPath(item.url));
    }

    /**
     * Turns the missing tags into empty text.
     */
    static void blankMissingTags(AudioplayerActivity activity) {
        // Any tag left null becomes empty text, so the dialog's format never prints "null".
        activity.infoArtist = textOf(activity.infoArtist);
        activity.infoAlbum = textOf(activity.infoAlbum);
        activity.infoGenre = textOf(activity.infoGenre);
    }

    private static String textOf(String tag) {
        return tag != null ? tag : "";
    }

    /**
     * Ends the track info lookup in progress.
     */
    static void cancelTrackInfoLookup(AudioplayerActivity activity) {
        if (activity.infoLookup != null) {
            // cancel(true) may interrupt the read; AsyncTask then skips onPostExecute, so neither
            // the callback nor the error task runs.
            activity.infoLookup.cancel(true);
            // Cleared so a second call does nothing.
            activity.infoLookup = null;
        }
    }

    /**
     * Drops the old dialog 2, so that showDialog(2) builds it from the new fields.
     */
    static void removeTrackInfoDialog(AudioplayerActivity activity) {
        // Activity keeps each dialog it builds and reuses it, so without this dialog 2 would show
        // the previous track's text.
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2 && infoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoGenre,
                            infoUrl, infoComment))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads a file's tags off the main thread, then hands them to the callback, or runs the error
     * task when the file can't be read.
     */
    private static class TrackInfoLookup extends AsyncTask<String, Void, TrackInfo> {
        private final InfoCallback callback;

        private final Runnable errorTask;

        TrackInfoLookup(InfoCallback callback, Runnable errorTask) {
            this.callback = callback;
            this.errorTask = errorTask;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            // A read failure returns null, which onPostExecute treats as an error.
            try {
                return TrackInfo.read(paths[0]);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // Runs on the main thread, so the callback and the error task may touch dialogs and
            // fields.
            if (info != null)
                callback.onTrackInfo(info);
            else
                errorTask.run();
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The holder keeps its bound track, so a click or long press acts on the row's current
            // item.
            holder.item = tracks.get(position);
            holder.title.setText(holder.item.title);
            holder.description.setText(holder.item.description);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;

        final TextView description;

        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            play(item);
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
