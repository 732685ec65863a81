/*
 * Holds a playlist's data in a Serializable object. PlaylistStore writes a long save time followed
 * by the playlist object to a private app file and reads them back in the same order, recording
 * its progress in a volatile state field. PlaylistExpander is itself a Playlist: expand fills its
 * own tracks list from parallel arrays, and build copies its id, title, tracks and every metadata
 * field into a plain Playlist.
 */
package com.caldedex.jaipongdangdut;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist: its id, title, tracks, and the metadata that the playlist managers carry over from a
 * playlist to its expansion.
 */
public class Playlist implements Serializable {

    public final String id;

    public final String title;

    /**
     * The list is final but filled in place, by callers and by PlaylistExpander.expand.
     */
    public final ArrayList<AudioItem> tracks = new ArrayList<>();

    public String description, imageUrl, author, genre, language;

    public String sourcePath, cacheDir, sourceUri, extra;

    /**
     * No range is checked here; build copies these values as they are.
     */
    public int sortOrder, shuffleMode, repeatMode;

    public long shuffleSeed;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Writes a playlist and the time it was saved to a file in the app's files folder, and reads
     * them back.
     */
    public static class PlaylistStore {

        public enum LoaderState { IDLE, LOADING, SAVING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so another thread polling isLoading, isSaving and the other checks sees each
         * change; it starts as IDLE.
         */
        public volatile LoaderState state = LoaderState.IDLE;

        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long savedTime;

        /**
         * Stays null for the no-argument constructor until a load succeeds, and toPlaylist then
         * returns null.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException if there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            // An error from openFileInput also reaches the catch below, because exceptions from
            // resource initialization count as thrown in the try, so a missing file leaves the
            // state FAILED.
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                // The read order must match save: the long first, then the object.
                savedTime = in.readLong();
                playlist = (Playlist) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                state = LoaderState.FAILED;
                // A ClassNotFoundException, or a ClassCastException when the stored object is not
                // a Playlist, is wrapped so callers only ever handle IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // savedTime is set before writing, so it holds the new time even when the write
                // then fails.
                savedTime = System.currentTimeMillis();
                out.writeLong(savedTime);
                out.writeObject(playlist);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                // Rethrown unchanged, after the state is marked FAILED.
                throw e;
            }
            finish();
        }

        /**
         * Ends the work as done, unless it was cancelled meanwhile.
         */
        private void finish() {
            // For example, a load that ends normally goes from LOADING to DONE, while a state set
            // to CANCELLED by someone else during the work stays CANCELLED.
            if (state != LoaderState.CANCELLED)
                state = LoaderState.DONE;
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a new playlist with the id, title and metadata of its parent and one track per entry
     * of the four track arrays. It stops adding tracks once cancelled.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * Starts true and is cleared by expand; the three flags are volatile so that another
         * thread can read them or call cancel.
         */
        private volatile boolean scanning = true;

        private volatile boolean expanding;

        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            scanning = false;
            expanding = true;
            // files alone sets the track count, and cancel is checked before each track, so a
            // cancel stops the loop without removing the tracks already added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Shorter arrays give "" for their missing entries: with three files and one
                // title, tracks 1 and 2 get the title "".
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        entry(trackTypes, i)));
            }
            // Cleared even after a cancel, so isExpanding is false once expand returns.
            expanding = false;
            return this;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        public Playlist build() {
            // A new plain Playlist, so the result is no longer an expander; addAll copies the
            // list, and the AudioItem objects in it are the same ones.
            Playlist playlist = new Playlist(id, title);
            playlist.tracks.addAll(tracks);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.genre = genre;
            playlist.language = language;
            playlist.sourcePath = sourcePath;
            playlist.cacheDir = cacheDir;
            playlist.sourceUri = sourceUri;
            playlist.extra = extra;
            playlist.sortOrder = sortOrder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleSeed = shuffleSeed;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isScanning() {
            // A cancel makes this false even before expand has run.
            return scanning && !cancelled;
        }

        public boolean isExpanding() {
            return expanding;
        }
    }
}
