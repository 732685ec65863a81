package com.caldedex.jaipongdangdut;

/**
 * Shows dialog 2 with just the item's title and URL, and clears artist, album, genre and comment.
 */
final class ResetTrackInfoTask implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    ResetTrackInfoTask(AudioplayerActivity activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        AudioplayerActivity.access$5300(owner);
        AudioplayerActivity.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        AudioplayerActivity.access$5100(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
