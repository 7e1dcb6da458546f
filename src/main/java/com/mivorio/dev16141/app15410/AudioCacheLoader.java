package com.mivorio.dev16141.app15410;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file into a new map, one request at a time in the order they came, registers it
 * with AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map stored in an app file, or null when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = new FileInputStream(file)) {
            map.readFrom(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        try {
            AudioCacheMap map = read(this, filename);
            if (map != null) {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev16141.app15410.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev16141.app15410.extra.FILENAME", filename)
                .putExtra("com.mivorio.dev16141.app15410.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.mivorio.dev16141.app15410.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
