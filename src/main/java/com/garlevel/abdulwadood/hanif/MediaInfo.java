package com.garlevel.abdulwadood.hanif;

/** A live stream's status as its server reports it; empty() stands for "no status". */
public class MediaInfo {
    private static final MediaInfo EMPTY = new MediaInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while a source feeds the stream. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String nowPlaying;

    MediaInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
              int bitrate, String nowPlaying) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying;
    }

    /** The song title now on air, "" when there is none. */
    public String getNowPlaying() {
        return nowPlaying;
    }

    /** One shared instance, so callers may compare with ==. */
    public static MediaInfo empty() {
        return EMPTY;
    }
}
