package com.caldedex.jaipongdangdut;

/**
 * Takes the tags read from a track's file.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
