package com.mivorio.dev16141.app15410;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL request is noted as it arrives, so the running download
 * stops at its next read and removes its partial file; it cancels downloads of that URL started
 * before it.
 */
public class FileDownloader extends IntentService {
    /**
     * Maps a URL to the timestamp of its latest cancel. It is concurrent because onStartCommand
     * writes it on the main thread while onHandleIntent reads it on the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager localBroadcast;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent joins the queue, so a cancel takes effect while an
        // earlier download is still running rather than after it.
        if (intent != null && "com.mivorio.dev16141.app15410.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel without TIMESTAMP is stored as 0, and a later cancel of the same URL
            // replaces it.
            cancelTimes.put(intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FROM_URI"),
                    intent.getLongExtra("com.mivorio.dev16141.app15410.extra.TIMESTAMP", 0));
        }
        // The cancel is still queued, and onHandleIntent drops it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A download stamped 1000 is cancelled by a cancel stamped 1200, but a download stamped
        // 1500 is not. A download with no timestamp (0) is cancelled by any cancel of its URL.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent result, String name) {
        localBroadcast.sendBroadcast(new Intent(result).setAction("com.mivorio.dev16141.app15410.FileDownloader.broadcast." + name));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only action-less intents are downloads.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        localBroadcast = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.mivorio.dev16141.app15410.extra.TO_PATH"));
        long timestamp = intent.getLongExtra("com.mivorio.dev16141.app15410.extra.TIMESTAMP", 0);
        // Every result carries the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY...
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(result, "CANCELLED");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", intent.getStringExtra("com.mivorio.dev16141.app15410.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status but 200, even another 2xx, goes to the catch and ends as ERROR.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing content type becomes the
            // text "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev16141.app15410.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException(type);
            }
            broadcast(result, "DOWNLOADING");
            // -1 when the server gives no length, and that value goes out as TOTAL_BYTES in the
            // progress broadcasts.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (isCancelled(fromUri, timestamp)) {
                        // The stream is closed before the delete so the file is no longer open;
                        // the later close by try-with-resources does nothing more.
                        out.close();
                        file.delete();
                        broadcast(result, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // lastProgress starts at 0, so the first chunk reports progress at once; after
                    // that, reports come at least 500 ms apart.
                    if (SystemClock.uptimeMillis() - lastProgress >= 500) {
                        lastProgress = SystemClock.uptimeMillis();
                        broadcast(new Intent(result).putExtra("com.mivorio.dev16141.app15410.extra.PROGRESS_BYTES", done)
                                .putExtra("com.mivorio.dev16141.app15410.extra.TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // The last progress report uses done as the total, so listeners reach 100% even when
            // the length was unknown.
            broadcast(new Intent(result).putExtra("com.mivorio.dev16141.app15410.extra.PROGRESS_BYTES", done)
                    .putExtra("com.mivorio.dev16141.app15410.extra.TOTAL_BYTES", done), "PROGRESS");
            broadcast(result, "DOWNLOADED");
        } catch (Exception e) {
            // Any failure removes the file, including one that fails before the file was written.
            file.delete();
            broadcast(result.putExtra("com.mivorio.dev16141.app15410.extra.ERROR_MESSAGE",
                    getString(R.string.download_failed, fromUri, e.getMessage())), "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
