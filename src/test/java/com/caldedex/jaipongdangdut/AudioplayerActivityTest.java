/*
 * Robolectric tests drive AudioplayerActivity against a local TrackServer and check what the user
 * would see and hear. Each test either lets the first start build the playlist or saves one of
 * server URLs with savePlaylist before launch. It then taps or long-presses rows of the tracks
 * list and checks the AudioService player's shadow, the cache, toasts, dialogs and the download
 * notification. setUp gives every test a fresh host and server, and tearDown stops the server.
 */
package com.caldedex.jaipongdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private AndroidHost host;

    private TrackServer server;

    private AudioplayerActivity activity;

    private RecyclerView tracks;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        server = new TrackServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Starts the activity with the package's own launch intent, then waits until the list has a
     * row and cacheService is set, because tap, title and the cache checks use both.
     */
    private void launch() throws Exception {
        activity = Robolectric.buildActivity(AudioplayerActivity.class,
                host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()))
                .setup().get();
        tracks = activity.findViewById(R.id.tracks);
        host.runUntil(() -> tracks.getChildCount() > 0 && activity.cacheService != null);
    }

    /**
     * Saves the playlist that the player screen loads, with the given tracks of the test server.
     */
    private void savePlaylist(String... names) throws IOException {
        Playlist playlist = new Playlist(AudioplayerActivity.PLAYLIST_FILE, "Test");
        for (String name : names)
            playlist.tracks.add(new AudioItem(server.url(name), name, "", "audio/mpeg"));
        new Playlist.PlaylistStore(playlist).save(host.app, AudioplayerActivity.PLAYLIST_FILE);
    }

    /**
     * Reads AudioService's private player field by reflection, and the tests treat null as nothing
     * having been played.
     */
    private MediaPlayer player() {
        return ReflectionHelpers.getField(host.service(AudioService.class), "player");
    }

    private void tap(int track) throws Exception {
        tracks.getChildAt(track).performClick();
    }

    /**
     * Besides waiting for STARTED, checks that the player's data source is the cached file path
     * for the URL and not the URL itself, so playback must come from the cache.
     */
    private void waitUntilPlaying(String url) throws Exception {
        host.runUntil(() -> player() != null
                && shadowOf(player()).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(activity.cacheService.getItemPath(url)),
                shadowOf(player()).getDataSource());
    }

    private String title(int track) {
        return ((TextView) tracks.getChildAt(track).findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * With no saved playlist, the first launch builds the list from R.array.track_titles, and the
     * second launch must read the saved file back with status FRESH.
     */
    @Test
    public void theFirstStartBuildsThePlaylistAndTheNextLoadsIt() throws Exception {
        launch();
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, tracks.getAdapter().getItemCount());
        assertEquals(titles[0], title(0));
        // Saving finishes after the list is shown, so the test waits for the SAVED status before
        // checking the cache map.
        host.runUntil(() -> Audioplayer_1609730402_f7693ae504_PlaylistManager.readStatus(host.app)
                == PlaylistStatus.SAVED);
        assertNotNull(AudioCacheService.getCacheMap(AudioplayerActivity.CACHE_FILE));

        launch();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1609730402_f7693ae504_PlaylistManager.readStatus(host.app));
        assertEquals(titles.length, tracks.getAdapter().getItemCount());
        assertEquals(titles[1], title(1));
    }

    /**
     * Holds after a download or play has finished: the cache service has left the foreground and
     * the download notification is gone.
     */
    private void assertOutOfTheForeground() {
        NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aTapDownloadsATrackAndPlaysIt() throws Exception {
        savePlaylist("bajidor-kahot.mp3", "kembang-boled.mp3");
        launch();
        // Recording starts before the first tap so that no SAVED broadcast is missed, and the list
        // gains one entry per finished download.
        List<Intent> saved = host.record("com.caldedex.jaipongdangdut.AudioCache.broadcast.SAVED");
        tap(0);
        waitUntilPlaying(server.url("bajidor-kahot.mp3"));
        MediaPlayer first = player();
        host.runUntil(() -> saved.size() == 1);
        assertOutOfTheForeground();

        // A track already in the cache plays without the download notification.
        tap(0);
        // Replaying needs a new MediaPlayer, so the test waits for the field to hold an object
        // other than first before checking its state.
        host.runUntil(() -> player() != first);
        waitUntilPlaying(server.url("bajidor-kahot.mp3"));
        assertOutOfTheForeground();

        MediaPlayer second = player();
        tap(1);
        host.runUntil(() -> player() != second);
        waitUntilPlaying(server.url("kembang-boled.mp3"));
        // The download of the second track brings the count of SAVED broadcasts to two.
        host.runUntil(() -> saved.size() == 2);
        assertOutOfTheForeground();
    }

    @Test
    public void aFailedLoadShowsItsMessageAndPlaysNothing() throws Exception {
        savePlaylist("missing.mp3", "bajidor-kahot.mp3");
        launch();
        tap(0);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // TrackServer answers 404 for missing.mp3, and the toast must carry that code.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));

        ConnectivityManager connectivity =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the next tap fail before any download starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(1);
        // Two toasts means the 404 message plus the not-connected message.
        host.runUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(host.app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(player());
        assertOutOfTheForeground();
    }

    /**
     * Returns "title|message" of the dialog. Dismissing it matters, because the next call's
     * isShowing check can then only pass for a newly shown dialog.
     */
    private String infoShown(int track) throws Exception {
        tracks.getChildAt(track).performLongClick();
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws Exception {
        // Tracks 0 and 2 are tapped so that they are cached, while track 1 is never tapped, so its
        // first three info values are expected to be empty.
        savePlaylist("bajidor-kahot.mp3", "kembang-boled.mp3", "goyang-karawang.mp3");
        launch();
        tap(0);
        tap(2);
        host.runUntil(() -> activity.cacheService.isCached(server.url("bajidor-kahot.mp3"))
                && activity.cacheService.isCached(server.url("goyang-karawang.mp3")));

        assertEquals("bajidor-kahot.mp3|" + host.app.getString(R.string.track_info, "Kendang Group",
                "Jaipong Classics", "Folk", server.url("bajidor-kahot.mp3"), ""), infoShown(0));
        assertEquals("kembang-boled.mp3|" + host.app.getString(R.string.track_info, "", "", "",
                server.url("kembang-boled.mp3"), ""), infoShown(1));

        // Overwrites the cached file of track 2 with bytes that are not audio, so reading its info
        // must fail and show the unable_to_get_track_info toast.
        try (FileOutputStream damage = new FileOutputStream(
                activity.cacheService.getItemPath(server.url("goyang-karawang.mp3")))) {
            damage.write("not audio".getBytes());
        }
        tracks.getChildAt(2).performLongClick();
        host.runUntil(() -> host.app.getString(R.string.unable_to_get_track_info)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theSettingsScreenTurnsOffPlayingAfterADownload() throws Exception {
        savePlaylist("kembang-boled.mp3");
        launch();
        shadowOf(activity).clickMenuItem(R.id.settings);
        // The menu click only records the started intent, so the test builds SettingsActivity from
        // it itself.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        RecyclerView preferences = ((PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        host.runUntil(() -> preferences.getChildCount() == 1);
        TextView title = preferences.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(host.app.getString(R.string.autoplay_title), title.getText().toString());
        // An unlimited line count means a long autoplay title is never cut off.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());

        // The preference reads true by default, so reading false after the click shows that the
        // click turned it off.
        preferences.getChildAt(0).performClick();
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(host.app)
                .getBoolean(SettingsActivity.AUTOPLAY, true));
        tap(0);
        String url = server.url("kembang-boled.mp3");
        host.runUntil(() -> activity.cacheService.isCached(url));
        // One more host.runUntil pass with a condition that already holds comes before the null
        // check, so a player started just after caching would show up.
        host.runUntil(() -> true);
        assertNull(player());

        // A track already in the cache always plays.
        tap(0);
        waitUntilPlaying(url);
    }
}
