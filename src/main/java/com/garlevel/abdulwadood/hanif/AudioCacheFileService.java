package com.garlevel.abdulwadood.hanif;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/** A cache-file worker that AudioCacheService starts with startForegroundService. */
public abstract class AudioCacheFileService extends IntentService {
    protected AudioCacheFileService(String name) {
        super(name);
    }

    /** Started with startForegroundService, so every start goes foreground. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return super.onStartCommand(intent, flags, startId);
    }
}
