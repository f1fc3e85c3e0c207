package com.garlevel.abdulwadood.hanif;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a field is null when the file lacks that tag. */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the retriever's data source, or gives null when it has none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        if (info.title == null && info.artist == null && info.album == null && info.year == null) return null;
        return info;
    }
}
