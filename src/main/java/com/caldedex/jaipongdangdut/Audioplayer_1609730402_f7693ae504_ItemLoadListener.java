/*
 * Passes an ItemLoader outcome for one item back to the activity. A loaded result goes to
 * playLoadedItem, and status codes -3 and -1 store their message as the activity's errorMessage.
 */
package com.caldedex.jaipongdangdut;

final class Audioplayer_1609730402_f7693ae504_ItemLoadListener
  implements ItemLoader.Listener
{
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1609730402_f7693ae504_ItemLoadListener(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(ItemResult itemResult)
  {
    AudioplayerActivity.playLoadedItem(this.activity, this.item, itemResult);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Other codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.errorMessage = message;
  }
}
