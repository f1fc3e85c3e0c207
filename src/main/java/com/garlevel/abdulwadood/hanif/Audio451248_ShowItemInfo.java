/*
 * Opens track info dialog 2 for an item using only the item's own title and description. Before
 * that it removes dialog 3, clears the loader and pending-request fields, blanks the year, artist,
 * album and shoutcast fields, and resets the scroll position. It then sets showingTrackInfo.
 */
package com.garlevel.abdulwadood.hanif;

final class Audio451248_ShowItemInfo implements Runnable {
    final Audio451248 outer;
    final AudioItem item;


    Audio451248_ShowItemInfo(Audio451248 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoLoader = null;
        this.outer.gettingTrackInfo = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoYear = "";
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
