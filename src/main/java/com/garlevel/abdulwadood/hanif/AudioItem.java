package com.garlevel.abdulwadood.hanif;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: where it plays from and what to show for it. */
public class AudioItem implements Parcelable {

    /** Where the uri points: a file in the playlist's asset folder, a remote file, or a live stream. */
    public enum MediaType {
        ASSET, REMOTE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public MediaType type;

    public AudioItem(String title, String description, String uri, MediaType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** A placeholder that is the same as no real track. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, MediaType.ASSET);
    }

    /** Opened from the APK's assets as folder/uri. */
    public boolean isLocal() {
        return type == MediaType.ASSET;
    }

    /** The uri is a web URL. */
    public boolean isRemote() {
        return type != MediaType.ASSET;
    }

    /** A remote file, which can be downloaded and kept. */
    public boolean isSupported() {
        return type == MediaType.REMOTE;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri != null && uri.equals(other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] {title, description, uri, album, artist, year, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            AudioItem item = new AudioItem(fields[0], fields[1], fields[2], MediaType.valueOf(fields[6]));
            item.album = fields[3];
            item.artist = fields[4];
            item.year = fields[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
