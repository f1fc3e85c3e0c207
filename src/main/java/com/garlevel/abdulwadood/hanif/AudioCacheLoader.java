package com.garlevel.abdulwadood.hanif;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files, registers the map with
 * AudioCacheService.setCacheMap and then answers LOADED, FILE_NOT_FOUND or ERROR, echoing the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.garlevel.abdulwadood.hanif.extra.FILENAME");
        String event;
        try {
            AudioCacheService.setCacheMap(fileName, AudioCacheMap.read(this, fileName));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            event = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.garlevel.abdulwadood.hanif.AudioCacheLoader.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
