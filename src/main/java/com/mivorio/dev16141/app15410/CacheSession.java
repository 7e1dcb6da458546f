package com.mivorio.dev16141.app15410;

/**
 * Read side of the audio cache that a playlist shows: each entry's status and saved progress, by
 * its key (the audio URL).
 */
public interface CacheSession {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newStatus);
    }

    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);
}
