/*
 * Shows the track-info dialog using only what the item itself holds. It removes dialog 3 and any
 * pending lookup or info dialog, fills the activity's info fields with the item's title and URL,
 * blanks the other tags, marks the info ready and opens dialog 2.
 */
package com.caldedex.jaipongdangdut;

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
        AudioplayerActivity.cancelTrackInfoLookup(owner);
        AudioplayerActivity.removeTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        AudioplayerActivity.blankMissingTags(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
