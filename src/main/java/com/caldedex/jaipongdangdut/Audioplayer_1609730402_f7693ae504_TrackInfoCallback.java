/*
 * Takes a track-info lookup result for one item and fills the activity's info fields from it, with
 * empty strings for artist, album and genre when the result is null. The title and url always come
 * from the item.
 */
package com.caldedex.jaipongdangdut;

final class Audioplayer_1609730402_f7693ae504_TrackInfoCallback
  implements InfoCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1609730402_f7693ae504_TrackInfoCallback(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    AudioplayerActivity.cancelTrackInfoLookup(this.activity);
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    AudioplayerActivity.blankMissingTags(this.activity);
    this.activity.infoReady = true;
    // Unlike the reset task, this removes the track info dialog after the fields are filled, not
    // before.
    AudioplayerActivity.removeTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
