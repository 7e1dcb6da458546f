package com.mivorio.dev16141.app15410;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a finished download in a cache file that is not the current one (its registered map if
 * there is one, else the file as stored), saves that file in the foreground and broadcasts SAVED
 * or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        boolean saved;
        try {
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setLocalPath(key, intent.getStringExtra("com.mivorio.dev16141.app15410.extra.PATH"));
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            saved = AudioCacheSaver.save(this, filename, map);
        } catch (Exception e) {
            saved = false;
        }
        // The request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) go back with the result.
        Intent broadcast = new Intent("com.mivorio.dev16141.app15410.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"))
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
