/*
 * Reads the metadata tags of a bundled asset in doInBackground and hands the resulting TrackInfo,
 * or null when reading fails, to the callback in onPostExecute. Only the first descriptor passed
 * in is used, and both the retriever and that descriptor are closed whatever the outcome.
 */
package com.garlevel.abdulwadood.hanif;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset, then closes its descriptor; delivers null when it can't. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length confine reading to the asset's own range of the descriptor's file.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // A failure while freeing is swallowed so it cannot replace the value already
            // returned.
            try {
                retriever.release();
                assets[0].close();
            } catch (Exception e) {
                // Nothing left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
