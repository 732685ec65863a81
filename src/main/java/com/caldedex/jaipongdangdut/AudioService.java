package com.caldedex.jaipongdangdut;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's player: plays a track's cached file with MediaPlayer, in the way of the playlist that
 * the playlist managers hand it (a playlist with a repeat mode repeats the track).
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.caldedex.jaipongdangdut.AudioService.action.PLAY";

    static final String EXTRA_PATH = "com.caldedex.jaipongdangdut.extra.PATH";

    /**
     * The playlist played from, as loaded or expanded last.
     */
    static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static Intent createPlayIntent(Context context, String path) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_PATH, path);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction()))
            play(intent.getStringExtra(EXTRA_PATH));
        return START_NOT_STICKY;
    }

    private void play(String path) {
        release();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            Playlist current = playlist;
            player.setLooping(current != null && current.repeatMode != 0);
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
