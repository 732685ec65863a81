/*
 * Closes the progress dialog and shows a toast when a track's tags can't be read.
 */
package com.caldedex.jaipongdangdut;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorTask implements Runnable {
   final AudioplayerActivity activity;

   AudioplayerTrackInfoErrorTask(AudioplayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Dialog 3 is the progress dialog.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
