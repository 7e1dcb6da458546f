/*
 * Setters create an entry on first use through item(), which can push out the least recently used
 * entry. Getters hand back CacheItem.empty() or -1 for an unknown key without adding it. A status
 * change reaches statusListener after the lock is released. writeTo and readFrom move the whole
 * map to and from the tab-separated form.
 */
package com.mivorio.dev16141.app15410;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by audio URL and kept in order of use. Past
 * maxEntries the least recently used entry is dropped and its file deleted. Stored as one line
 * per entry: key, local file, status, progress and availability, separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With maxEntries 0, an added entry is removed again at once by the size check, so this map
     * keeps no entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public CacheSession.StatusListener statusListener;
    private final Map<String, CacheItem> entries;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order is on: a get or put moves the key to the end, so the eldest entry is the
        // least recently used.
        entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With maxEntries 2, the third distinct key brings the size to 3 and the eldest
                // entry goes.
                if (size() <= maxEntries) {
                    return false;
                }
                File file = new File(eldest.getValue().localFile);
                // The listener hears of a delete only when a regular file was there; the entry is
                // dropped either way.
                if (file.isFile()) {
                    boolean success = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Callers hold the map's lock; the put here may evict another entry.
     */
    private CacheItem item(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    /**
     * other is copied under its own lock and merged under this one, so the two locks are never
     * held together. Items of other replace those with the same key, as the same objects.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.entries);
        }
        synchronized (this) {
            entries.putAll(copy);
        }
    }

    public synchronized boolean containsEntry(String key) {
        return entries.containsKey(key);
    }

    /**
     * An unknown key gets CacheItem.empty() and is not added; a known key counts as used.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getCacheItem(key).status;
    }

    /**
     * The listener is called only for a real change and outside the lock. It is called through a
     * local copy, so the field can't turn null between the check and the call.
     */
    public void setStatus(String key, CacheItem.CacheState newStatus) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.status == newStatus) {
                return;
            }
            item.status = newStatus;
        }
        CacheSession.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, newStatus);
        }
    }

    public synchronized int getProgress(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState newStatus) {
        setProgress(key, progress);
        setStatus(key, newStatus);
    }

    public synchronized void setAvailable(String key, boolean available) {
        item(key).available = available;
    }

    public synchronized boolean hasLocalFile(String key) {
        CacheItem item = getCacheItem(key);
        return item.available && item.localFile.length() > 0;
    }

    public synchronized String getLocalPath(String key) {
        return getCacheItem(key).localFile;
    }

    public synchronized void setLocalPath(String key, String path) {
        item(key).localFile = path;
    }

    public String getCacheName(String key) {
        return new File(getLocalPath(key)).getName();
    }

    /**
     * The audio folder in the temporary directory, which Android sets to the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * The file a download of key lands at: a hash of the key keeps two URLs apart, and the URL's
     * own file name stays readable in the download notification.
     */
    public String createTempPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // Entries go out least recently used first, and readFrom adds them back in that order, so
        // recency survives a save and load.
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.localFile + "\t" + item.status.name() + "\t"
                    + item.progress + "\t" + item.available + "\n");
        }
        writer.flush();
    }

    public synchronized void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so a line counts as an entry only with
            // exactly five fields. A bad status or number throws and ends the read.
            String[] fields = line.split("\t", -1);
            if (fields.length == 5) {
                CacheItem item = item(fields[0]);
                item.localFile = fields[1];
                item.status = CacheItem.CacheState.valueOf(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.available = Boolean.parseBoolean(fields[4]);
            }
        }
    }
}
