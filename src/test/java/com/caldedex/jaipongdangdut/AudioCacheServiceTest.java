/*
 * Tests AudioCacheService under Robolectric through the same API a bound client uses and through
 * its start intents, with AndroidHost delivering the starts and a TrackServer answering the
 * download urls. Each test selects its own cache file name and records the broadcasts it waits for
 * before triggering them. It then calls host.runUntil until they arrive. Downloaded bytes are
 * compared with the file of the same name in the tracks folder.
 */
package com.caldedex.jaipongdangdut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the intent extras the service reads and sends, such as EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.caldedex.jaipongdangdut.extra.";

    /**
     * Prefix of the service's actions ("action.") and broadcasts ("broadcast.").
     */
    private static final String CACHE = "com.caldedex.jaipongdangdut.AudioCache.";

    private AndroidHost host;

    private AudioCacheService service;

    private CacheServiceApi cache;

    private TrackServer server;

    @Before
    public void setUp() throws Exception {
        // A new host clears the static state left by the previous test and makes AudioCacheService
        // bindable.
        host = new AndroidHost();
        service = host.service(AudioCacheService.class);
        // The cache API is taken from the service's binder, the way a bound client gets it.
        cache = (CacheServiceApi) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        server = new TrackServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds an explicit start intent for the service; intent("DOWNLOAD") has the action CACHE +
     * "action.DOWNLOAD".
     */
    private Intent intent(String action) {
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
    }

    /**
     * Removes the next started intent from Robolectric's queue, so the host will not deliver it;
     * returns null when nothing was started.
     */
    private String nextStartedService() {
        Intent intent = shadowOf(host.app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Returns the first intent whose extra EXTRA + extra equals key, or null; calling equals on
     * key copes with intents that lack the extra.
     */
    private static Intent forKey(List<Intent> intents, String extra, String key) {
        for (Intent intent : intents)
            if (key.equals(intent.getStringExtra(EXTRA + extra)))
                return intent;
        return null;
    }

    @Test
    public void downloadsTracksIntoTheCacheAndSavesIt() throws Exception {
        cache.selectFile("downloads");
        // Recording starts before any download, so neither broadcast can be missed.
        List<Intent> downloaded = host.record(CACHE + "broadcast.DOWNLOADED");
        List<Intent> saved = host.record(CACHE + "broadcast.SAVED");
        String first = server.url("bajidor-kahot.mp3");
        String second = server.url("kembang-boled.mp3");
        host.app.startService(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", first));
        host.app.startService(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", second)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0,
                        new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE)));
        // Waits for the cache save, and the asserts below expect both DOWNLOADED broadcasts to
        // have come by then.
        host.runUntil(() -> !saved.isEmpty());

        assertEquals(2, downloaded.size());
        for (String key : new String[] {first, second}) {
            assertTrue(cache.isCached(key));
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(key).state);
            File file = new File(cache.getItemPath(key));
            assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
            // The expected bytes come from the url's last segment: a url ending in
            // "/kembang-boled.mp3" is compared with tracks/kembang-boled.mp3.
            assertArrayEquals(Files.readAllBytes(Paths.get("tracks", key.substring(key.lastIndexOf('/') + 1))),
                    Files.readAllBytes(file.toPath()));
        }
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The download ran with the download notification in the foreground, and that foreground
        // state ended afterwards.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The saved file, read back with AudioCacheMap.read, already knows the second track as
        // cached.
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("downloads"), 10).isCached(second));

        List<Intent> inCache = host.record(CACHE + "broadcast.ALREADY_IN_CACHE");
        // Asking again for a cached key still succeeds, and the reply is an ALREADY_IN_CACHE
        // broadcast carrying the cached path in TO_PATH.
        assertTrue(cache.downloadFile(first));
        host.runUntil(() -> !inCache.isEmpty());
        assertEquals(cache.getItemPath(first), inCache.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aMissingTrackOrAWebPageEndsInAnError() throws Exception {
        cache.selectFile("errors");
        List<Intent> errors = host.record(CACHE + "broadcast.ERROR");
        String missing = server.url("missing.mp3");
        String page = server.url("page");
        cache.downloadFile(missing);
        cache.downloadFile(page);
        // The two errors may come in either order, so each is looked up by its FILE extra.
        host.runUntil(() -> forKey(errors, "FILE", missing) != null && forKey(errors, "FILE", page) != null);

        // The messages carry the HTTP status 404 and the content type text/html.
        assertTrue(forKey(errors, "FILE", missing).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(forKey(errors, "FILE", page).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        for (String key : new String[] {missing, page}) {
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(key).state);
            assertFalse(new File(cache.getItemPath(key)).exists());
            // A failed download leaves neither the final file nor its part file.
            assertFalse(new File(cache.getItemPartPath(key)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        cache.selectFile("cancel");
        String slow = server.url("slow");
        cache.downloadFile(slow);
        NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the notification shows progress above zero, so the cancel hits a running
        // download rather than a queued one.
        host.runUntil(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        cache.cancelDownload(slow);
        // After the cancel, neither file remains and the foreground notification is gone.
        host.runUntil(() -> cache.getItem(slow).state == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(cache.getItemPath(slow)).exists());
        assertFalse(new File(cache.getItemPartPath(slow)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutAConnectionNothingIsDownloaded() {
        ConnectivityManager connectivity =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network stands for no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertFalse(cache.downloadFile(server.url("bajidor-kahot.mp3")));
        // downloadFile returns false and starts no service at all.
        assertNull(nextStartedService());
    }

    @Test
    public void aDownloadForACacheFileThatIsNotCurrentUpdatesThatFile() throws Exception {
        cache.selectFile("earlier");
        String key = server.url("goyang-karawang.mp3");
        cache.downloadFile(key);
        // The download was requested while "earlier" was selected and only runs after "later" is
        // selected.
        cache.selectFile("later");
        List<Intent> downloaded = host.record(CACHE + "broadcast.DOWNLOADED");
        host.runUntil(() -> !downloaded.isEmpty());

        // The current map ("later") lacks the key, but "earlier" holds it along with its file.
        assertFalse(cache.hasItem(key));
        AudioCacheMap earlier = AudioCacheMap.read(host.app.getFileStreamPath("earlier"), 10);
        assertTrue(earlier.isCached(key));
        assertTrue(new File(earlier.getItemPath(key)).exists());
    }

    @Test
    public void aSavedCacheComesBackInANewServiceInstance() throws Exception {
        cache.selectFile("saved");
        String key = server.url("bajidor-kahot.mp3");
        // The item is marked cached without a download: flag true plus DOWNLOADED state.
        cache.setItemFlag(key, true);
        cache.setItemState(key, CacheItem.CacheState.DOWNLOADED);
        List<Intent> saved = host.record(CACHE + "broadcast.SAVED");
        host.app.startService(intent("SAVE_CACHE"));
        host.runUntil(() -> !saved.isEmpty());

        // A new process has none of the old one's maps.
        AudioCacheService.putCacheMap("saved", null);
        // Built directly rather than through the host, so it is a separate instance from the
        // service under test.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        List<Intent> loaded = host.record(CACHE + "broadcast.LOADED");
        fresh.selectFile("saved");
        host.runUntil(() -> !loaded.isEmpty());

        assertTrue(fresh.isCached(key));
    }

    @Test
    public void onlyIfChangedSavesOnlyAfterAChange() throws Exception {
        cache.selectFile("changes");
        // One pass of the host lets the selection of "changes" finish before the direct start
        // commands below.
        host.runUntil(() -> true);
        Intent onlyIfChanged = intent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // With no change since the selection, an ONLY_IF_CHANGED save starts nothing.
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertNull(nextStartedService());

        cache.setItemState("key", CacheItem.CacheState.READY);
        List<Intent> saved = host.record(CACHE + "broadcast.SAVED");
        service.onStartCommand(onlyIfChanged, 0, 2);
        // After a change, the save is handed to the AudioCacheSaver service; peek leaves the
        // intent queued so the host still delivers it.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.runUntil(() -> !saved.isEmpty());

        // The save above counts as the latest state, so with no new change nothing starts.
        service.onStartCommand(onlyIfChanged, 0, 3);
        assertNull(nextStartedService());
    }

    @Test
    public void deleteRemovesACachedFileAndReportsOneItCannotDelete() throws Exception {
        cache.selectFile("delete");
        String first = server.url("bajidor-kahot.mp3");
        String second = server.url("kembang-boled.mp3");
        List<Intent> downloaded = host.record(CACHE + "broadcast.DOWNLOADED");
        cache.downloadFile(first);
        cache.downloadFile(second);
        host.runUntil(() -> downloaded.size() == 2);
        // The path is read before the delete, since the item no longer has it afterwards.
        String path = cache.getItemPath(first);
        List<Intent> deleted = host.record(CACHE + "broadcast.DELETED");
        host.app.startService(intent("DELETE").putExtra(EXTRA + "FROM_URI", first));
        host.runUntil(() -> !deleted.isEmpty());

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(first));

        // A folder that is not empty can't be deleted as a file.
        File undeletable = new File(cache.getItemPath(second));
        // Replacing the file with a non-empty folder makes the delete fail.
        undeletable.delete();
        new File(undeletable, "inside").mkdirs();
        List<Intent> errors = host.record(CACHE + "broadcast.ERROR");
        host.app.startService(intent("DELETE").putExtra(EXTRA + "FROM_URI", second));
        host.runUntil(() -> !errors.isEmpty());

        // The error message is the unable_to_delete_file string filled in with the item's path.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                forKey(errors, "FILE", second).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item cached.
        assertTrue(cache.isCached(second));
    }

    @Test
    public void mergeCacheTakesInAnotherCacheFileOnce() throws Exception {
        // Capacity 10 and no delete listener.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItem("other key", "/other/path");
        other.setItemFlag("other key", true);
        other.write(host.app.getFileStreamPath("other"));
        cache.selectFile("merged");
        host.runUntil(() -> true);
        List<Intent> loaded = host.record(CACHE + "broadcast.LOADED");
        service.mergeCache("other");
        // Also waits for the "other" file to disappear, since the merge removes the file it took
        // in.
        host.runUntil(() -> !loaded.isEmpty() && !host.app.getFileStreamPath("other").exists());

        assertTrue(cache.isCached("other key"));
        assertEquals("/other/path", cache.getItemPath("other key"));
        service.mergeCache("other");
        // A second merge of the same name starts nothing, because the file is gone.
        assertNull(nextStartedService());
    }

    @Test
    public void theMapDropsAndDeletesItsEldestItemPastItsCapacity() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removal as "key success".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(host.app.getCacheDir(), "track" + i);
            files[i].createNewFile();
            // Adding key2 makes three items for a capacity of two, so key0, the eldest, is dropped
            // and its file deleted; that gives "[key0 true]".
            map.setItem("key" + i, files[i].getPath());
        }
        // The deletion is reported only once the host has run, so the test waits for it.
        host.runUntil(() -> !deleted.isEmpty());

        assertEquals("[key0 true]", deleted.toString());
        assertFalse(files[0].exists());
        assertFalse(map.hasItem("key0"));
        assertTrue(map.hasItem("key1") && map.hasItem("key2") && files[1].exists());
    }

    @Test
    public void aCancelledRequestDoesNotStopALaterOne() throws Exception {
        cache.selectFile("again");
        String key = server.url("kembang-boled.mp3");
        cache.downloadFile(key);
        // The cancel comes right after the request; the later request for the same key must still
        // finish.
        cache.cancelDownload(key);
        host.runUntil(() -> cache.getItem(key).state == CacheItem.CacheState.CANCELLED);

        cache.downloadFile(key);
        host.runUntil(() -> cache.isCached(key));
    }

    @Test
    public void aCacheFileThatCannotBeReadIsAnError() throws Exception {
        // Plain text, not a written cache map, so reading the file fails.
        Files.write(host.app.getFileStreamPath("damaged").toPath(), "not a cache".getBytes());
        List<Intent> errors = host.record(CACHE + "broadcast.ERROR");
        cache.selectFile("damaged");
        host.runUntil(() -> !errors.isEmpty());

        // After the read error, the selected map holds no items.
        assertFalse(cache.hasItem("key"));
    }

    @Test
    public void mergeKeepsTheItemWhoseFileIsCached() {
        AudioCacheMap cached = new AudioCacheMap(10, null);
        cached.setItem("key", "/cached");
        cached.setItemFlag("key", true);
        AudioCacheMap notCached = new AudioCacheMap(10, null);
        notCached.setItem("key", "/not/cached");

        // Merging in either direction keeps the item that is flagged cached, so "/cached" and its
        // flag win both times.
        cached.merge(notCached);
        assertEquals("/cached", cached.getItemPath("key"));
        notCached.merge(cached);
        assertEquals("/cached", notCached.getItemPath("key"));
        assertTrue(notCached.isCached("key"));
    }
}
