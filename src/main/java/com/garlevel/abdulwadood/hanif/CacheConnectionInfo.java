package com.garlevel.abdulwadood.hanif;

import com.garlevel.abdulwadood.hanif.CacheItem.CacheState;

/** What the screens hold of the bound cache service. */
public interface CacheConnectionInfo {
    interface StatusListener {
        void onStatusChanged(String fileName, CacheState status);
    }
}
