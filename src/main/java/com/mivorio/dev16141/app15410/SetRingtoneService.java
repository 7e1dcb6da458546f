/*
 * Handles each request on the worker thread. It builds the source path, inserts a MediaStore audio
 * row flagged for the chosen sound type, copies the bytes into that row's output stream, and sets
 * the new URI as the default for that type. result starts as ERROR and changes only after the last
 * step succeeds, so any I/O or runtime failure along the way sends ERROR instead. The broadcast
 * goes through LocalBroadcastManager, which delivers it only to receivers inside this app.
 */
package com.mivorio.dev16141.app15410;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the device's shared audio and makes it the default ringtone, notification
 * or alarm sound; then broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev16141.app15410.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is missing, the type defaults to ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "ERROR";
        try {
            // When a folder is given, asset items are read from folder/uri in the app's assets, so
            // folder "audio" and uri "bell.mp3" give "audio/bell.mp3". Other items use uri as a
            // URL. A missing AUDIO_ITEM extra throws a NullPointerException here, which is caught
            // as a RuntimeException and ends in ERROR.
            String path = folder != null && !folder.isEmpty() && item.isAsset() ? folder + "/" + item.uri : item.uri;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(path).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one of the three flags is true when type is TYPE_RINGTONE, TYPE_NOTIFICATION
            // or TYPE_ALARM.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(path).openStream();
                 OutputStream out = getContentResolver().openOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // This runs only after the copy has finished without an exception.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // Reported by the ERROR broadcast.
        }
        // Intent categories must all appear in a receiver's filter, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
