/*
 * Handles the result of a track info lookup for one AudioItem. It closes dialog 3 and cancels the
 * lookup, then fills the activity's info fields from the item and the returned info, sets
 * infoReady and shows dialog 2.
 */
package com.caldedex.jaipongdangdut;

final class AudioplayerTrackInfoCallback implements InfoCallback {
   final AudioplayerActivity activity;
   final AudioItem item;

   AudioplayerTrackInfoCallback(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      AudioplayerActivity.cancelTrackInfoLookup(this.activity);
      // The title always comes from the item, never from the info.
      this.activity.infoTitle = this.item.title;
      // A null info still shows dialog 2, with a blank artist, album and genre.
      if(info != null) {
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
         this.activity.infoGenre = info.genre;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoGenre = "";
      }

      // The comment field stays blank even when info is present.
      this.activity.infoComment = "";
      this.activity.infoUrl = this.item.url;
      AudioplayerActivity.blankMissingTags(this.activity);
      this.activity.infoReady = true;
      AudioplayerActivity.removeTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
