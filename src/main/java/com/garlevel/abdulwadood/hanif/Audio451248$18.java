package com.garlevel.abdulwadood.hanif;

final class Audio451248$18 implements Runnable {
    final Audio451248 outer;
    final AudioItem item;


    Audio451248$18(Audio451248 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    /**
     * Fallback with no track info. It opens the same dialog, filled only from the item's title and
     * description.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio451248.access$5300(this.outer);
        Audio451248.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoTrackTitle = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoExtra = "";
        this.outer.infoDescription = this.item.description;
        Audio451248.access$5100(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
