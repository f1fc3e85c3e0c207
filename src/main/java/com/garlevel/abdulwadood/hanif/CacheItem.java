package com.garlevel.abdulwadood.hanif;

/** One entry of an AudioCacheMap: the state of a download URI and its file in the cache folder. */
public class CacheItem {
    /** READY and NONE both mean "not cached"; the play states are kept so screens can reset them. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept. */
    public boolean cached;
    /** Name of the file in AudioCacheMap.getDirectory(), "" before a download path is set. */
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
