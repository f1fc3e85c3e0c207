/*
 * Hands a metadata fetch's result for one item to Audio456174's track info dialog, and keeps the
 * URL from status -3 or -1 in lastUrl.
 */
package com.garlevel.abdulwadood.hanif;

import com.garlevel.abdulwadood.hanif.MetadataFetchTask.MediaCallback;

final class Audio456174_MediaCallback implements MediaCallback {
    final Audio456174 outer;
    final AudioItem item;

    Audio456174_MediaCallback(Audio456174 audio456174, AudioItem audioItem) {
        outer = audio456174;
        item = audioItem;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        // The item captured at construction goes with the info.
        outer.showTrackInfoDialog(item, mediaInfo);
    }

    @Override
    public final void onStatus(String url, int status) {
        // Only codes -3 and -1 record the URL in lastUrl. Any other code is ignored.
        if (status == -3 || status == -1) outer.lastUrl = url;
    }
}
