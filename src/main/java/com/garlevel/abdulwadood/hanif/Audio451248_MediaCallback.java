/*
 * Forwards fetched media info for one audio item to showTrackInfo on the owning Audio451248. For a
 * status of -3 or -1 it stores the message in that object's lastBadHtml field; every other status
 * is ignored.
 */
package com.garlevel.abdulwadood.hanif;

final class Audio451248_MediaCallback implements MetadataFetchTask.MediaCallback {
    final Audio451248 outer;
    final AudioItem item;


    Audio451248_MediaCallback(Audio451248 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(MediaInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onStatus(String message, int status) {
        switch(status) {
            case -3:
            case -1:
                this.outer.lastBadHtml = message;
            default:
        }
    }
}
