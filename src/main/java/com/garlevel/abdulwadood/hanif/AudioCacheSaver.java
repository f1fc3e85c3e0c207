package com.garlevel.abdulwadood.hanif;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's private files and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String event = "ERROR";
        if (map != null) {
            try {
                map.write(this, fileName);
                event = "SAVED";
            } catch (IOException | JSONException e) {
                // answered as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.garlevel.abdulwadood.hanif.AudioCacheSaver.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME", fileName));
    }
}
