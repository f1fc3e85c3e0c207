package com.garlevel.abdulwadood.hanif;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garlevel.abdulwadood.hanif.CacheItem.CacheState;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: in the cache file AUDIO_CACHE_FILENAME (the map registered under it, else the
 * file itself) marks KEY downloaded at PATH and saves the file; answers SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.KEY");
        String event = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setDownloaded(key, true);
            map.setPath(key, intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.PATH"));
            map.setState(key, CacheState.DOWNLOADED);
            map.write(this, fileName);
            event = "SAVED";
        } catch (IOException | JSONException | RuntimeException e) {
            // answered as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.garlevel.abdulwadood.hanif.AudioCacheUpdater.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
