/*
 * Parameterized tests run the same load, expand and cancel scenarios against four playlist manager
 * classes picked by name. Because the managers name their static getters differently, the test
 * resolves each class with Class.forName and calls its methods by reflection through call. Actions
 * are built from a prefix that differs for each manager, while every extra key shares EXTRA. run
 * starts the intents as services and returns the first of four result broadcasts.
 */
package com.caldedex.jaipongdangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The jobs of the four playlist managers, each started by its own intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * All four managers share this extra-key prefix; only the action and broadcast prefixes differ
     * between them.
     */
    private static final String EXTRA = "com.caldedex.jaipongdangdut.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The manager, the prefix of its actions, and a metadata field that it copies.
        return Arrays.asList(new Object[][] {
                {"AudioplayerPlaylistManager", "Audioplayer_1609730394_7798c93921", "author"},
                {"Audioplayer_1609730401_a07dd44ac9_PlaylistManager", "Audioplayer_1609730401_a07dd44ac9", "sourceUri"},
                {"Audioplayer_1609730401_af13ebc2ca_PlaylistManager", "Audioplayer_1609730401_af13ebc2ca", "language"},
                {"Audioplayer_1609730402_f7693ae504_PlaylistManager", "Audioplayer_1609730402_f7693ae504", "shuffleSeed"},
        });
    }

    private final String manager;

    private final String prefix;

    /**
     * One Playlist field per manager that expansion is expected to carry over from the base
     * playlist.
     */
    private final String copiedField;

    private AndroidHost host;

    private Class<?> type;

    private Playlist base;

    public PlaylistManagerTest(String manager, String prefix, String copiedField) {
        this.manager = manager;
        // For example, "Audioplayer_1609730401_a07dd44ac9" becomes
        // "com.caldedex.jaipongdangdut.Audioplayer_1609730401_a07dd44ac9.PlaylistManager.", so
        // intent("LOAD", ...) has that followed by "action.LOAD".
        this.prefix = "com.caldedex.jaipongdangdut." + prefix + ".PlaylistManager.";
        this.copiedField = copiedField;
    }

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        type = Class.forName("com.caldedex.jaipongdangdut." + manager);
    }

    private Intent intent(String action, String filename) {
        // An explicit intent aimed at the manager class, and the FILENAME extra is always
        // attached, even as null for CANCEL.
        return new Intent(prefix + "action." + action, null, host.app, type).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Matches on the name alone and invokes with a null receiver, so each name used here must be a
     * static method declared only once in the manager.
     */
    private Object call(String method, Object... arguments) throws Exception {
        for (java.lang.reflect.Method candidate : type.getDeclaredMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                return candidate.invoke(null, arguments);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private PlaylistStatus status() throws Exception {
        // The af13ebc2ca manager names its status getter getStatus, and the other three name it
        // readStatus.
        return (PlaylistStatus) call(manager.contains("af13ebc2ca") ? "getStatus" : "readStatus",
                (ContextWrapper) host.app);
    }

    private Playlist current() throws Exception {
        // The a07dd44ac9 and af13ebc2ca managers use getCurrentPlaylist, and the others use
        // getLoadedPlaylist.
        return (Playlist) call(manager.contains("a07dd44ac9") || manager.contains("af13ebc2ca")
                ? "getCurrentPlaylist" : "getLoadedPlaylist");
    }

    private Intent run(Intent... intents) throws Exception {
        // Recording starts before the services are started so that a fast result is not missed.
        // Only the first broadcast is returned, which for LOAD or EXPAND followed by CANCEL is the
        // cancel error.
        List<Intent> results = host.record(prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.ERROR");
        for (Intent intent : intents)
            host.app.startService(intent);
        host.runUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * Sets a base playlist with every metadata field set, and expands it from the app's arrays.
     */
    private Intent expand(String filename) throws Exception {
        base = new Playlist("base", "Base");
        // Each public String field still null after construction gets "<name> value", for example
        // author becomes "author value", so the check on copiedField compares values that are not
        // null.
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class && field.get(base) == null)
                field.set(base, field.getName() + " value");
        }
        // Four distinct numbers make it clear if one of these fields is swapped with another.
        base.sortOrder = 1;
        base.shuffleMode = 2;
        base.repeatMode = 3;
        base.shuffleSeed = 4;
        // Installed as the manager's current playlist so that EXPAND copies its metadata.
        call(manager.contains("a07dd44ac9") || manager.contains("af13ebc2ca")
                ? "setCurrentPlaylist" : "setLoadedPlaylist", base);
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        Intent result = run((Intent) call("createLoadIntent", host.app, "missing"));

        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void expandSavesAPlaylistThatLoadGivesBack() throws Exception {
        // PLAYLIST_SAVED is not among the broadcasts that run records and arrives after EXPANDED,
        // so it is recorded on its own.
        List<Intent> saved = host.record(prefix + "broadcast.PLAYLIST_SAVED");
        Intent result = run(expand("playlist"));
        host.runUntil(() -> !saved.isEmpty());
        Playlist expanded = current();

        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", result.getAction());
        assertEquals("base", result.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertSame(expanded, AudioService.playlist);
        String[] files = host.app.getResources().getStringArray(R.array.track_files);
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[2], expanded.tracks.get(2).url);
        assertEquals(titles[2], expanded.tracks.get(2).title);
        Field copied = Playlist.class.getField(copiedField);
        assertEquals(copied.get(base), copied.get(expanded));

        result = run((Intent) call("createLoadIntent", host.app, "playlist"));
        Playlist loaded = current();

        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", result.getAction());
        assertEquals(PlaylistStatus.FRESH, status());
        assertSame(loaded, AudioService.playlist);
        // Compares every public field except the ArrayList ones, and tracks are then compared item
        // by item on url, title, description and trackType.
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() != java.util.ArrayList.class)
                assertEquals(field.getName(), field.get(expanded), field.get(loaded));
        }
        assertEquals(expanded.tracks.size(), loaded.tracks.size());
        for (int i = 0; i < loaded.tracks.size(); i++) {
            assertEquals(expanded.tracks.get(i).url, loaded.tracks.get(i).url);
            assertEquals(expanded.tracks.get(i).title, loaded.tracks.get(i).title);
            assertEquals(expanded.tracks.get(i).description, loaded.tracks.get(i).description);
            assertEquals(expanded.tracks.get(i).trackType, loaded.tracks.get(i).trackType);
        }
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        new Playlist.PlaylistStore(new Playlist("old", "Old")).save(host.app, "old");
        // After sleeping 20 ms the file is older than the 10 ms MAX_AGE_MILLISECS, so the load
        // must report STALE.
        Thread.sleep(20);
        Intent result = run(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anUnreadableFileIsAnErrorLoading() throws Exception {
        // Writes plain text in place of a stored playlist, so loading it must fail with
        // ERROR_LOADING.
        java.nio.file.Files.write(host.app.getFileStreamPath("damaged").toPath(), "not a playlist".getBytes());
        Intent result = run((Intent) call("createLoadIntent", host.app, "damaged"));

        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anEmptyFileNameIsAnError() throws Exception {
        // An empty name gives the ERROR broadcast rather than PLAYLIST_NOT_LOADED, and it also
        // sets the status to ERROR_LOADING.
        Intent result = run(intent("LOAD", ""));

        assertEquals(prefix + "broadcast.ERROR", result.getAction());
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelEndsTheRunningWork() throws Exception {
        new Playlist.PlaylistStore(new Playlist("saved", "Saved")).save(host.app, "saved");
        // CANCEL is started right behind LOAD, so the first result must be CANCELLED_LOADING, and
        // likewise CANCELLED_EXPANDING for EXPAND below.
        Intent result = run((Intent) call("createLoadIntent", host.app, "saved"), intent("CANCEL", null));

        assertEquals(prefix + "broadcast.ERROR", result.getAction());
        assertEquals("CANCELLED_LOADING", result.getStringExtra(EXTRA + "STATUS"));

        result = run(expand("expanded"), intent("CANCEL", null));
        assertEquals(prefix + "broadcast.ERROR", result.getAction());
        assertEquals("CANCELLED_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
    }
}
