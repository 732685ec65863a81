/*
 * Shows track info for one item using only its title and url, without a lookup. It closes dialog
 * 3, any pending lookup and the track info dialog, and blanks the other tags.
 */
package com.caldedex.jaipongdangdut;

final class Audioplayer_1609730402_f7693ae504_ResetTrackInfoTask
  implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1609730402_f7693ae504_ResetTrackInfoTask(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    AudioplayerActivity.cancelTrackInfoLookup(this.activity);
    AudioplayerActivity.removeTrackInfoDialog(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    AudioplayerActivity.blankMissingTags(this.activity);
    // The fields are filled and marked ready before dialog 2 is shown.
    this.activity.infoReady = true;
    this.activity.showDialog(2);
  }
}
