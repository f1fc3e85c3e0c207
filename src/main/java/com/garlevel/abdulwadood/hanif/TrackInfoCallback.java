package com.garlevel.abdulwadood.hanif;

/** Receives the tags read by LocalInfoTask or AssetInfoTask on the main thread, or null. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
