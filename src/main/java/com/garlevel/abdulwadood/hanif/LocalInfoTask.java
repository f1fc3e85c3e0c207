/*
 * doInBackground reads only uris[0] through MediaMetadataRetriever and TrackInfo.read, and
 * onPostExecute hands the result, null included, to the callback given at construction.
 */
package com.garlevel.abdulwadood.hanif;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file path or a remote file's URL; delivers null when it can't. */
public class LocalInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public LocalInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https URLs go through the overload that takes request headers, here an
            // empty map; anything else is opened as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path, and a failure in release is swallowed
                // so it cannot replace the result.
                retriever.release();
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
