/*
 * Reports a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info text.
 */
package com.caldedex.jaipongdangdut;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable{
    final AudioplayerActivity owner;

    TrackInfoErrorTask(AudioplayerActivity activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
