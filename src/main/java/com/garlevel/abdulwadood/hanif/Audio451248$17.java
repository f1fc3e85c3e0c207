package com.garlevel.abdulwadood.hanif;

final class Audio451248$17 implements TrackInfoCallback {
    final Audio451248 outer;
    final AudioItem item;


    Audio451248$17(Audio451248 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the results.
        this.outer.removeDialog(3);
        Audio451248.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // Null info still opens the dialog, with blank track fields and the item's title and
        // description.
        if(info != null) {
            this.outer.infoTrackTitle = info.title;
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
        } else {
            this.outer.infoTrackTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }

        this.outer.infoExtra = "";
        this.outer.infoDescription = this.item.description;
        Audio451248.access$5100(this.outer);
        // The flag is set before showDialog(2) so it already holds when the dialog is built.
        this.outer.trackInfoShown = true;
        Audio451248.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
