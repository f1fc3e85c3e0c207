package com.garlevel.abdulwadood.hanif;

import android.content.Context;

/** Whether tracks may be cached: only where the app's own storage can be written. */
public class CachePolicy {
    public static boolean isStorageAvailable() {
        Context context = AndromoApplication.getAppContext();
        return context != null && context.getFilesDir().canWrite();
    }

    public static boolean canDownload() {
        return isStorageAvailable();
    }

    public static boolean canCache() {
        return isStorageAvailable();
    }
}
