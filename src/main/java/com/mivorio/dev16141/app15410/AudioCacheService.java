/*
 * Keeps an in-memory audio cache map for the selected cache file and runs separate worker services
 * that download, save, load and update that cache, reacting to their local broadcasts. Callers use
 * the CacheSession methods or start commands. downloadFile queues a FileDownloader job and raises
 * a foreground notification. The downloader's broadcasts then update item status, track pending
 * urls and leave the foreground once foregroundCount falls to zero. Saves and loads are tracked by
 * savingFileName and loadingFileName, and a static registry of maps keyed by file name keeps maps
 * available across file switches. Status changes and loads stamp lastChangeTime, so saveIfChanged
 * writes only when that time is newer than lastSaveTime.
 */
package com.mivorio.dev16141.app15410;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSession by passing each query and update to currentCache. When currentCache is
 * null after onDestroy, it returns neutral values instead: -1, NONE, empty strings, false or an
 * empty item.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Handles the saver's outcome only for the file named in savingFileName and ignores broadcasts
     * for any other name. Each handled outcome clears savingFileName, so startSaver accepts that
     * name again. It then starts the queued pendingFileName load if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev16141.app15410.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime forward. After a cancel or an
                    // error, hasUnsavedChanges stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        // startLoader clears pendingFileName itself only when it actually starts
                        // that load. This reset also covers the case where startLoader skipped
                        // because the same name was already loading.
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev16141.app15410.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev16141.app15410.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The outgoing broadcast carries no file name, so listeners cannot tell from
                    // it which save failed.
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes chosen by MERGE_AND_DELETE. A plain load serves
     * currentFileName. A merge-and-delete load, started by loadAndMerge, folds another cache file
     * into the current map and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev16141.app15410.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev16141.app15410.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleteFile = false;
                        // Merges only from a file other than the selected one. A result for a name
                        // that has since become currentFileName is skipped and nothing is
                        // broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The map is looked up in the static registry. If nothing is
                            // registered under filename, nothing is merged or deleted and no
                            // LOADED broadcast goes out.
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    // Listeners are set before the merge so the adopted map
                                    // reports deletions and status changes to this service.
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = cacheStatusListener;
                                    // The loaded map takes in the current map's entries and then
                                    // replaces it, so the items of both files end up in one map.
                                    if (cacheMap != currentCache && currentCache != null) {
                                        cacheMap.mergeFrom(currentCache);
                                    }
                                    currentCache = cacheMap;
                                    // The adopted map is registered under currentFileName, the
                                    // file that stays selected, so a later getCacheMap for the
                                    // current file returns the merged map.
                                    registerCacheMap(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves filename inside the app's private
                                // files directory. The delete runs as a background task, and its
                                // result is not used.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onDeleteComplete(boolean success) {
                                        }
                                    }).execute(new String[]{path});
                                }
                                // Flagging the file as not found makes loadAndMerge skip it from
                                // now on, even if the background delete fails.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                deleteFile = true;
                                // Dropping the entry under the old name makes a later getCacheMap
                                // for that name return null.
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (deleteFile) {
                            // Stamping lastChangeTime marks the merged map as unsaved, so the next
                            // saveIfChanged writes it under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // A plain load counts only when it is for the selected file. Results for a
                    // file the service has switched away from are not applied.
                    if (filename.equals(currentFileName)) {
                        // If the registry holds a different map for this name, that map takes in
                        // currentCache's entries and becomes current. If none is registered, a
                        // fresh map is created and startLoader is called, which skips because
                        // loadingFileName still names this file.
                        selectFile(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after selectFile, so the startLoader call that selectFile
                        // may make does not start a second load of the same name.
                        loadingFileName = "";
                    }
                }
                return;
            }
            // Only the load tracked in loadingFileName is reported. loadAndMerge starts its loads
            // without setting that field.
            if ("com.mivorio.dev16141.app15410.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.mivorio.dev16141.app15410.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev16141.app15410.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded in SharedPreferences so loadAndMerge stops
                // asking for it, and nothing is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                } else {
                    // A missing file for the plain load in progress is reported as a generic ERROR
                    // and frees loadingFileName for a later attempt.
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                        return;
                    }
                    return;
                }
            }
            if ("com.mivorio.dev16141.app15410.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev16141.app15410.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped. Unlike FILE_NOT_FOUND they do
                // not flag the file, so loadAndMerge may try it again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * whose AUDIO_CACHE_FILENAME is not the selected file. Each outcome for a key still in
     * pendingDownloads gives back one foreground request.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev16141.app15410.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev16141.app15410.extra.AUTOPLAY", false);
                    // Autoplay fires the PendingIntent supplied by the caller. A CanceledException
                    // only means its target is gone, so it is ignored.
                    if (autoplay) {
                        PendingIntent intentAutoplay =
                                (PendingIntent) intent.getParcelableExtra("com.mivorio.dev16141.app15410.extra.AUTOPLAY_INTENT");
                        if (intentAutoplay != null) {
                            try {
                                intentAutoplay.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED goes out whether or not the key was pending, but only a pending
                    // key lowers foregroundCount. An unrelated completion therefore cannot end
                    // another download's foreground state.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // An emptied set is dropped to null. isPendingDownload and
                                // addPendingDownload both accept null.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filename);
                        // Example: with two downloads running, foregroundCount is 2. The first
                        // completion leaves 1 and the notification stays. The second reaches 0,
                        // which saves pending changes and calls stopForeground(true), removing the
                        // notification as well.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            // Clamping at zero keeps extra releases from driving the count
                            // negative. Otherwise one later request would no longer bring the
                            // service into the foreground state correctly.
                            foregroundCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filename);
                    }
                }
                return;
            }
            // Cancel and error from the updater only release a foreground request for a pending
            // key. Neither sends any broadcast of its own.
            if ("com.mivorio.dev16141.app15410.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
            if ("com.mivorio.dev16141.app15410.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader broadcasts to currentCache. A broadcast counts when its
     * AUDIO_CACHE_FILENAME equals currentFileName, or else when currentCache already holds the
     * url. Others are ignored, except DOWNLOADED, which hands the result to AudioCacheUpdater for
     * the cache file it belongs to.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.AUDIO_CACHE_FILENAME");
            // Computed once for every action. A missing AUDIO_CACHE_FILENAME counts as not
            // current.
            boolean current = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
            if ("com.mivorio.dev16141.app15410.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String url = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FROM_URI");
                if (url != null && url.length() > 0 && (current || currentCache.containsEntry(url))) {
                    String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.TO_PATH");
                    // The url is also recorded as pending, so a repeated downloadFile for it
                    // returns early instead of queuing a second job.
                    currentCache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(url);
                    broadcastDownloading(url, filename);
                }
                return;
            }
            if ("com.mivorio.dev16141.app15410.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String url = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    boolean matchingCache = current || currentCache.containsEntry(url);
                    if (matchingCache) {
                        String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.TO_PATH");
                        currentCache.setAvailable(url, true);
                        currentCache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev16141.app15410.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentAutoplay =
                                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev16141.app15410.extra.AUTOPLAY_INTENT");
                            if (intentAutoplay != null) {
                                try {
                                    intentAutoplay.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Decided before the url is removed from pendingDownloads, because
                        // isPendingDownload would be false after that removal.
                        boolean releaseForeground = current || isPendingDownload(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, filename);
                        if (releaseForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the broadcast named another cache file, including when
                    // currentCache also held the url and was updated above. The updater is started
                    // with all the downloader's extras plus the file name, key and path.
                    if (!current) {
                        String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0
                                && url != null && url.length() > 0
                                && filename != null && filename.length() > 0) {
                            Intent updaterIntent = new Intent("com.mivorio.dev16141.app15410.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle bundle = intent.getExtras();
                                // The downloader's extras are copied first, so the explicit file
                                // name, KEY and PATH put below replace any extras with the same
                                // names.
                                updaterIntent.putExtras(bundle);
                            }
                            updaterIntent.putExtra("com.mivorio.dev16141.app15410.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev16141.app15410.extra.KEY", url);
                            updaterIntent.putExtra("com.mivorio.dev16141.app15410.extra.PATH", filename);
                            // On Android O and later this uses startForegroundService, and the
                            // platform requires the started service to call startForeground within
                            // a short time.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev16141.app15410.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String url = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FROM_URI");
                // PROGRESS only refreshes the shared notification. It does not record progress on
                // the cache item.
                if (url != null && url.length() > 0 && (current || currentCache.containsEntry(url))) {
                    long progress = intent.getLongExtra("com.mivorio.dev16141.app15410.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev16141.app15410.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.TO_PATH");
                    String caption = "";
                    if (filename != null) {
                        // The caption is the last path segment, found with '/' first and then
                        // '\\'. For example, "/data/files/a.mp3" gives "a.mp3", and a name with no
                        // separator is shown whole.
                        int p = filename.lastIndexOf('/');
                        if (p < 0)
                            p = filename.lastIndexOf('\\');
                        if (p >= 0) {
                            caption = filename.substring(p + 1);
                        } else {
                            caption = filename;
                        }
                    }
                    // The builder is shared, so the progress set here stays on it. downloadFile
                    // later resets only the content text before building its notification.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // Byte counts are cast to int for setProgress. With a total of 0 and
                    // indeterminate false, the platform shows no progress bar.
                    Notification notification = builder.setContentText(caption)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so it replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.mivorio.dev16141.app15410.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String url = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FROM_URI");
                if (url != null && url.length() > 0 && (current || currentCache.containsEntry(url))) {
                    currentCache.setStatus(url, CacheItem.CacheState.CANCELLED);
                    // Only a download for the selected file, or one still pending, gives back a
                    // foreground request.
                    if (current || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev16141.app15410.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String url = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FROM_URI");
                if (url != null && url.length() > 0 && (current || currentCache.containsEntry(url))) {
                    currentCache.setStatus(url, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.ERROR_MESSAGE");
                    // With a non-empty message, listeners get that text. Otherwise they get the
                    // generic ERROR with an empty FILE.
                    if (message != null && message.length() > 0) {
                        // The error message is sent as ERROR_MESSAGE, where the screens read it
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev16141.app15410.extra.ERROR_MESSAGE", message);
                        localBroadcast.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (current || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static registry from cache file name to map, shared by every service instance and by static
     * callers through getCacheMap and registerCacheMap. It is created lazily as a
     * ConcurrentHashMap, which allows concurrent access.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private CacheSession.StatusListener clientListener;
    // currentCache is null when the service is destroyed
    private AudioCacheMap currentCache;
    /**
     * Empty until a file is selected. Downloads and cancels carry it as AUDIO_CACHE_FILENAME so
     * their broadcasts can be matched back to this file.
     */
    private String currentFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Counts foreground requests made by showForegroundNotification. Each finished, cancelled or
     * failed download that releases one lowers it, and stopForeground runs at zero.
     */
    private int foregroundCount;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the plain load in progress, empty when idle. startLoader ignores a request for this
     * same name.
     */
    private String loadingFileName;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Urls whose download is in flight, or null when there are none.
     */
    private Set<String> pendingDownloads;
    /**
     * A load to start once the running save ends, or empty when none is queued.
     */
    private String pendingFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress. Only saver broadcasts for this name are handled.
     */
    private String savingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock times in milliseconds. A change after the last successful save makes
     * hasUnsavedChanges true. Both start at 0, so a fresh instance reports nothing to save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    LocalBroadcastManager localBroadcast;

    /**
     * Given to each map this service adopts. A finished delete becomes a DELETED broadcast, and a
     * failed one becomes an ERROR with a localized message naming the path.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to currentCache. Each status change marks the cache as changed, is sent locally as
     * STATUS_CHANGE carrying the state's enum name and the key, and is passed on to clientListener
     * when one is set.
     */
    private final CacheSession.StatusListener cacheStatusListener =
            new CacheSession.StatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.CacheState newStatus) {
                    lastChangeTime = System.currentTimeMillis();
                    // Broadcast status change locally
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev16141.app15410.extra.STATUS", newStatus.name());
                    intent.putExtra("com.mivorio.dev16141.app15410.extra.FILE", key);
                    localBroadcast.sendBroadcast(intent);
                    if (clientListener != null) {
                        clientListener.onStatusChanged(key, newStatus);
                    }
                }
            };

    /**
     * Capacity passed to each new AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one request. Calling startForeground again with the same id only updates
     * the notification, so the counter alone records how many downloads hold the service in the
     * foreground.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the check runs directly. Otherwise the service is started with
     * SAVE_CACHE and ONLY_IF_CHANGED but no FILENAME. A newly created instance has both times at 0
     * and an empty currentFileName, so it saves nothing.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            // Save cache file
            Intent intent = new Intent("com.mivorio.dev16141.app15410.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev16141.app15410.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * A map exists from construction, so CacheSession calls made before onCreate do not meet a
     * null. onCreate then attaches the status listener.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing null, which
     * a ConcurrentHashMap would reject.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Flags are stored as notfound_ followed by the file name in the private AudioCacheService
     * preferences, and apply writes them asynchronously. No code in this class clears a flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String fullKey = "notfound_" + filename;
                    editor.putBoolean(fullKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Refuses to start a second save of the name already being saved. Saving a different name
     * replaces savingFileName, and later saver broadcasts for the earlier name are then ignored.
     * The map is registered under filename before the saver is started.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.mivorio.dev16141.app15410.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes newFilename current. With no registered map, a fresh empty map is registered and a
     * load is started to fill it. Otherwise the registered map is adopted, taking in
     * currentCache's entries when merge is true. currentFileName is set last in both cases.
     */
    private void selectFile(String newFilename, boolean merge) {
        AudioCacheMap map = getCacheMap(newFilename);
        if (map == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCacheMap(newFilename, currentCache);
            startLoader(newFilename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            if (merge && currentCache != null && map != currentCache) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
        }
        currentFileName = newFilename;
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * With currentFileName still empty, startSaver does nothing, so changes made before any file
     * is selected are not written here.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Tells listeners that the url already has a local file at toPath, so no download was started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused. Its channel id matches the channel created in onCreate on Android O
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveIfChanged, this starts a save whether or not anything changed. It still does
     * nothing while a save of the same name is running.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * ArraySet ignores duplicates, so adding a url twice leaves one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns -1 when no map is held, after onDestroy.
     */
    @Override
    public final int getProgress(String key) {
        if (currentCache != null) {
            return currentCache.getProgress(key);
        } else {
            return -1;
        }
    }

    public final void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState newStatus) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, newStatus);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState newStatus) {
        if (currentCache != null) {
            currentCache.setStatus(key, newStatus);
        }
    }

    /**
     * Sent both for downloads applied to the current map and for updater completions. TO_PATH is
     * null when the source intent carried no path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Broadcast download locally
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Plain download with no overwrite and no autoplay PendingIntent.
     */
    public final boolean download(String fromUri, boolean autoplay) {
        return downloadFile(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the url is already downloading, already cached with an existing file, or a
     * new download was started. Returns false for a null or empty url, after onDestroy, or when
     * AudioCacheSettingsHolder refuses downloads.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean success;
        // Check if already downloading
        if (isPendingDownload(fromUri)) {
            return true;
        } else {
            if (currentCache != null && fromUri != null && fromUri.length() > 0) {
                // A cached path whose file still exists is reported as READY without downloading.
                // If that file is gone, the download goes ahead as if the url were not cached.
                if (!overwrite && currentCache.hasLocalFile(fromUri)) {
                    String localPath = currentCache.getLocalPath(fromUri);
                    if ((new File(localPath)).exists()) {
                        // Broadcast that file is already available
                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, localPath);
                        return true;
                    }
                }
                success = AudioCacheSettingsHolder.isDownloadAllowed();
                if (success) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    // Download file in background
                    File folder = new File(currentCache.getDirectory());
                    // The mkdirs result is ignored, since the folder may already exist.
                    folder.mkdirs();
                    // Create temp file
                    String toPath = currentCache.createTempPath(fromUri);
                    currentCache.setLocalPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev16141.app15410.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev16141.app15410.extra.TO_PATH", currentCache.getLocalPath(fromUri));
                    intent.putExtra("com.mivorio.dev16141.app15410.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev16141.app15410.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.mivorio.dev16141.app15410.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.mivorio.dev16141.app15410.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev16141.app15410.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives OVERWRITE false. The overwrite argument only
                    // decides whether the cached-file check above runs.
                    intent.putExtra("com.mivorio.dev16141.app15410.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev16141.app15410.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    // The notification is counted only for a download that starts, so every
                    // request taken is given back when that download ends.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(intent);
                    // The url is marked pending after the downloader is started. The DOWNLOADING
                    // broadcast adds it again, which the set ignores.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        if (currentCache != null) {
            return currentCache.getStatus(key);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    final void broadcastDeleted(String key, String path) {
        // Broadcast deletion locally
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    public final void setAvailable(String key, boolean available) {
        if (currentCache != null) {
            currentCache.setAvailable(key, available);
        }
    }

    /**
     * Generic error with an empty FILE. Used when the failure has no message or no item to name.
     */
    final void broadcastError() {
        // Broadcast error locally
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Skips empty names and a name that is already loading. Setting loadingFileName makes this the
     * load that LOADED, CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are matched against.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev16141.app15410.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * ERROR broadcasts come in three shapes that listeners must tell apart. broadcastError sends
     * an empty FILE. This method sends the url in FILE and the text in ERROR_MESSAGE. The
     * downloader error path sends the message alone in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        // Broadcast error locally
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.FILE", fromUri);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Starts a merge-and-delete load of another cache file unless that file was flagged not found
     * or is the current file. filename must be non-null. It does not set loadingFileName, so it
     * can run alongside a plain load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean found = true;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    String fullKey = "notfound_" + filename;
                    found = !prefs.getBoolean(fullKey, false);
                }
            }
            if (found && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev16141.app15410.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev16141.app15410.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switching to the current name does nothing. When no file was selected yet, the new file is
     * selected with merging, so entries gathered beforehand carry into it. Otherwise the current
     * map is registered and saved under its old name before the new file is selected without
     * merging. After onDestroy, selectFile still runs and creates a fresh map.
     */
    public final void switchFile(String newFilename) {
        if (newFilename.length() > 0) {
            if (currentCache != null) {
                if (newFilename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectFile(newFilename, true);
                    return;
                }
                registerCacheMap(currentFileName, currentCache);
                saveFile(currentFileName);
            }
            selectFile(newFilename, false);
        }
    }

    /**
     * False for a null url or when no downloads are pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. Their status changes later, when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev16141.app15410.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.mivorio.dev16141.app15410.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev16141.app15410.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev16141.app15410.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever downloads are allowed and the item has a local file, even if the path
     * is empty or the delete later fails. The outcome arrives as DELETED or ERROR. If the file is
     * already gone, the item is only marked unavailable and READY, with no broadcast.
     */
    public final boolean deleteFromCache(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0
                && AudioCacheSettingsHolder.isDownloadAllowed() && currentCache.hasLocalFile(fromUri)) {
            final String filename = currentCache.getLocalPath(fromUri);
            if (filename != null && filename.length() > 0) {
                if ((new File(filename)).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onDeleteComplete(boolean success) {
                            if (success) {
                                currentCache.setAvailable(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                // Broadcast deletion locally
                                broadcastDeleted(fromUri, filename);
                            } else {
                                // Broadcast error locally
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    });
                    task.execute(filename);
                } else {
                    currentCache.setAvailable(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Falls back to CacheItem.empty() when no map is held.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getCacheItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean containsEntry(String key) {
        if (currentCache != null) {
            return currentCache.containsEntry(key);
        } else {
            return false;
        }
    }

    public final boolean hasLocalFile(String key) {
        if (currentCache != null) {
            return currentCache.hasLocalFile(key);
        } else {
            return false;
        }
    }

    public final String getLocalPath(String key) {
        if (currentCache != null) {
            return currentCache.getLocalPath(key);
        } else {
            return "";
        }
    }

    public final String getCacheName(String key) {
        if (currentCache != null) {
            return currentCache.getCacheName(key);
        } else {
            return "";
        }
    }

    /**
     * Sent after a plain load is applied or after a merge-and-delete completes, naming the file
     * that was loaded.
     */
    final void broadcastLoaded(String filename) {
        // Broadcast locally
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver registers or any broadcast method runs, since they all
        // use localBroadcast.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low-importance channel that is hidden on the lock screen and has no badge, lights or
            // vibration, so download progress updates stay quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or AudioCacheMap.EMPTY with a fresh one. The status listener is
        // attached here because the constructor supplies only the delete listener.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev16141.app15410.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev16141.app15410.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev16141.app15410.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev16141.app15410.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev16141.app15410.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filterSaver = new IntentFilter("com.mivorio.dev16141.app15410.AudioCacheSaver.broadcast.SAVED");
            filterSaver.addAction("com.mivorio.dev16141.app15410.AudioCacheSaver.broadcast.CANCELLED");
            filterSaver.addAction("com.mivorio.dev16141.app15410.AudioCacheSaver.broadcast.ERROR");
            filterSaver.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filterSaver);
                // Starting empty marks that no save is in progress.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filterLoader = new IntentFilter("com.mivorio.dev16141.app15410.AudioCacheLoader.broadcast.LOADED");
            filterLoader.addAction("com.mivorio.dev16141.app15410.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filterLoader.addAction("com.mivorio.dev16141.app15410.AudioCacheLoader.broadcast.CANCELLED");
            filterLoader.addAction("com.mivorio.dev16141.app15410.AudioCacheLoader.broadcast.ERROR");
            filterLoader.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filterLoader);
                // Starting empty marks that no load is in progress.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filterUpdater = new IntentFilter("com.mivorio.dev16141.app15410.AudioCacheUpdater.broadcast.SAVED");
            filterUpdater.addAction("com.mivorio.dev16141.app15410.AudioCacheUpdater.broadcast.CANCELLED");
            filterUpdater.addAction("com.mivorio.dev16141.app15410.AudioCacheUpdater.broadcast.ERROR");
            filterUpdater.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filterUpdater);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so worker results arriving during teardown are no
        // longer applied to this instance.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName lets the final saveIfChanged start a save even if one for
            // the same file was still running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Listeners are detached so a map kept in the static registry no longer calls back into
        // this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM only keep the service running.
     * SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no FILENAME is given.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev16141.app15410.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.mivorio.dev16141.app15410.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev16141.app15410.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts. With it, lastChangeTime 5000 and
            // lastSaveTime 7000 give false, so the save is skipped.
            if (!ifChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev16141.app15410.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev16141.app15410.AudioCache.action.SET_ITEM")) {
            // Not handled by the service
        } else if (action.equals("com.mivorio.dev16141.app15410.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev16141.app15410.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev16141.app15410.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev16141.app15410.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev16141.app15410.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FROM_URI");
            deleteFromCache(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true if you would like to have the service's
        // onRebind(Intent) method later called when new clients bind to it.
        return true;
    }

    /**
     * Used for both save and load cancellations, with FILENAME telling listeners which file was
     * affected.
     */
    final void broadcastCancelled(String filename) {
        // Broadcast cancellation locally
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

}
