package com.caldedex.jaipongdangdut;

final class AudioplayerResetTrackInfoTask implements Runnable {
   final AudioplayerActivity activity;
   final AudioItem item;

   AudioplayerResetTrackInfoTask(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      AudioplayerActivity.cancelTrackInfoLookup(this.activity);
      AudioplayerActivity.removeTrackInfoDialog(this.activity);
      // Same fill as onTrackInfo with no info, except that removeTrackInfoDialog runs before the
      // fields are set, not after infoReady is set.
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      // Only the title and URL come from the item. Every other field is blank.
      this.activity.infoUrl = this.item.url;
      AudioplayerActivity.blankMissingTags(this.activity);
      this.activity.infoReady = true;
      this.activity.showDialog(2);
   }
}
