/*
 * onStartCommand puts the service in the foreground with the saving notification before the queued
 * intent reaches onHandleIntent. onHandleIntent looks up the registered map and writes it through
 * save. AudioCacheUpdater reuses save and savingNotification.
 */
package com.mivorio.dev16141.app15410;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under a file name to that app file, in the
 * foreground, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    static boolean save(Context context, String filename, AudioCacheMap map) {
        // MODE_PRIVATE replaces the file's contents; the stream is closed on both paths, and any
        // exception gives false.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            map.writeTo(out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going foreground comes before super hands the intent to the worker thread.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A file name with no registered map yields ERROR and leaves the file as it is.
        boolean saved = map != null && save(this, filename, map);
        Intent broadcast = new Intent("com.mivorio.dev16141.app15410.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"))
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev16141.app15410.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
