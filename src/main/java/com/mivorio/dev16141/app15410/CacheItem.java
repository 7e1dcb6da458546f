package com.mivorio.dev16141.app15410;

/**
 * One entry of the audio cache: where its file lies, whether that file is complete, its status and
 * the saved play position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean available;
    public String localFile = "";
    public CacheState status = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
