/*
 * Receives a track-info lookup result and shows it in dialog 2. It follows the same steps as
 * ResetTrackInfoTask, but it takes artist, album and genre from the result when there is one.
 */
package com.caldedex.jaipongdangdut;

final class TrackInfoCallback implements com.caldedex.jaipongdangdut.InfoCallback {
    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoCallback(AudioplayerActivity activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoLookup(owner);
        owner.infoTitle = item.title;
        // A null result gives the same empty tags as the reset task, and the comment is cleared in
        // both cases.
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.url;
        AudioplayerActivity.blankMissingTags(owner);
        owner.infoReady = true;
        // Unlike ResetTrackInfoTask, the previous info dialog is removed after the fields are
        // filled, just before dialog 2 is shown.
        AudioplayerActivity.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
