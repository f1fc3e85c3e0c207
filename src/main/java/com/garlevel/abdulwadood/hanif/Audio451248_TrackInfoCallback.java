/*
 * Receives the looked-up track info for an item, removes dialog 3, clears the loader, and shows
 * the result in dialog 2 of the owning Audio451248. The title and description always come from the
 * item; the year, artist and album come from the result.
 */
package com.garlevel.abdulwadood.hanif;

final class Audio451248_TrackInfoCallback implements TrackInfoCallback {
    final Audio451248 outer;
    final AudioItem item;


    Audio451248_TrackInfoCallback(Audio451248 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.trackInfoLoader = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog. Year, artist and album are set to empty strings so
        // that values from an earlier track do not remain.
        if(info != null) {
            this.outer.trackInfoYear = info.year;
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
        } else {
            this.outer.trackInfoYear = "";
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.gettingTrackInfo = null;
        this.outer.showDialog(2);
    }
}
