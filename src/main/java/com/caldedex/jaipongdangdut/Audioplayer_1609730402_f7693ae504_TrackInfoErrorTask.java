/*
 * Runnable that removes dialog 3 from the activity it was given, then shows the
 * unable_to_get_track_info string as a long toast; it holds no other state.
 */
package com.caldedex.jaipongdangdut;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1609730402_f7693ae504_TrackInfoErrorTask
  implements Runnable
{
  final AudioplayerActivity activity;

  Audioplayer_1609730402_f7693ae504_TrackInfoErrorTask(AudioplayerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
