/*
 * Connects ItemLoader to the player screen: it stores messages for the codes it keeps, then plays
 * or reports the finished load through playLoadedItem.
 */
package com.caldedex.jaipongdangdut;

final class AudioplayerItemLoadListener implements ItemLoader.Listener {
   final AudioplayerActivity activity;
   final AudioItem item;

   AudioplayerItemLoadListener(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(ItemResult result) {
      // Reads activity.errorMessage, which onStatus may have set, when the path is null.
      AudioplayerActivity.playLoadedItem(this.activity, this.item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 keep the message. Other codes are ignored.
      if(code == -3 || code == -1) {
         this.activity.errorMessage = message;
      }

   }
}
