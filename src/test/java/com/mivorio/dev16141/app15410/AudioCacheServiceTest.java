/*
 * Tests the audio cache service under Robolectric against a local HTTP server that serves a full
 * MP3 body, an HTML page, a 404 and a slowly streamed MP3. setUp starts the server and registers a
 * local broadcast receiver that records every cache broadcast, and separately its STATUS extra,
 * into sent and statuses. start() then binds a fresh service on "audio_cache.dat" and clears both
 * lists, so each test sees only its own broadcasts. Helper services the cache service starts are
 * not run on their own: runServices drains them, so each test decides when downloads, loads and
 * saves happen. The last tests drive AudioCacheMap directly for its merge, listener, eviction and
 * serialization rules.
 */
package com.mivorio.dev16141.app15410;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev16141.app15410.";
    /**
     * 20000 zero bytes; the download test expects the highest notification progress to equal this
     * length, so resizing it changes that assertion too.
     */
    private static final byte[] BODY = new byte[20000];

    /**
     * Counted down after each flushed chunk of /slow.mp3, so the first count tells the cancel test
     * that a download is really streaming before it cancels.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Every broadcast received, in arrival order; last() searches it from the end.
     */
    private final List<Intent> sent = new ArrayList<>();
    /**
     * Only the STATUS extras, so a test can assert the exact sequence of states.
     */
    private final List<String> statuses = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Runs AsyncTask work inline on the thread that posts it, so no background thread is left
        // running when the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> reply(ex, 200, "audio/mpeg", BODY));
        server.createContext("/page", ex -> reply(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/gone.mp3", ex -> reply(ex, 404, "audio/mpeg", new byte[0]));
        // Streams 500 chunks of 1000 bytes with a 20 ms pause after each, about ten seconds in
        // all, so a cancel arrives long before the end; a response length of 0 makes the server
        // use chunked encoding with no declared length.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    slowStarted.countDown();
                    Thread.sleep(20);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Covers every broadcast action the tests look for, each built as the prefix P plus
        // "AudioCache.broadcast." plus the action name.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
                if (intent.hasExtra(P + "extra.STATUS")) {
                    statuses.add(intent.getStringExtra(P + "extra.STATUS"));
                }
            }
        }, filter);
        service = start();
    }

    @After
    public void tearDown() {
        // Stops at once without waiting for open exchanges, so a slow transfer still in progress
        // is cut off.
        server.stop(0);
        // Removes the temporary download files that createTempPath derives from the two served
        // URLs, so a partial file does not carry over into the next test.
        new File(AudioCacheMap.EMPTY.createTempPath(base + "/a.mp3")).delete();
        new File(AudioCacheMap.EMPTY.createTempPath(base + "/slow.mp3")).delete();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells the server there is no body, while 0 would mean chunked, so an
        // empty body passes -1 and any other body passes its exact Content-Length.
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Creates and binds the service as the podcast screen does, on "audio_cache.dat". */
    @SuppressWarnings("unchecked")
    private AudioCacheService start() {
        // Destroys the previous service first, so a second call in a test starts from a fresh
        // instance that must reload its state from disk.
        if (controller != null) {
            controller.destroy();
        }
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder whose serviceReference holds the service instance; the
        // unchecked cast is why the method suppresses that warning.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceReference.get();
        bound.switchFile("audio_cache.dat");
        // Runs the helper services that switchFile started, then clears the broadcasts they
        // produced so tests begin with empty lists.
        runServices();
        sent.clear();
        statuses.clear();
        return bound;
    }

    private static Intent nextService() {
        // Removes and returns the oldest service intent the application started, or null when
        // there is none left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs each helper service the cache service started, in order, delivering their broadcasts. */
    private static void runServices() {
        Intent intent;
        // Idling first delivers posted messages that may still queue more services before the loop
        // begins.
        shadowOf(getMainLooper()).idle();
        while ((intent = nextService()) != null) {
            // Builds each helper from the class named in the intent's component and calls
            // onHandleIntent on the test thread, so it runs to completion; the loop repeats until
            // helpers stop queuing further services.
            Object helper = Robolectric.buildService(ReflectionHelpers.loadClass(
                    AudioCacheServiceTest.class.getClassLoader(), intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
            ReflectionHelpers.callInstanceMethod(helper, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Returns the most recent broadcast with the given action, or null; tests call methods on the
     * result, so a missing broadcast fails with a NullPointerException.
     */
    private Intent last(String action) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) {
                return sent.get(i);
            }
        }
        return null;
    }

    private Notification notification() {
        // Returns null once the service has cancelled its download notification.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadLandsAtTheMapsPathAndPlays() throws IOException {
        String url = base + "/a.mp3";
        // After the download the service sends this intent; it shows up as the first global
        // broadcast checked below.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Queuing shows the notification at once, on the "audio_cache" channel.
        assertTrue(service.downloadFile(url, false, true, play));
        assertEquals("audio_cache", notification().getChannelId());
        Intent download = nextService();
        // Runs the downloader by hand rather than through runServices, so the main looper tasks it
        // posted can be stepped one at a time below.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(FileDownloader.class, download).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, download));
        int progress = 0;
        // Progress is sampled between tasks because the notification is gone once the last one
        // runs; the highest value seen must reach 20000.
        while (!shadowOf(getMainLooper()).isIdle()) {
            shadowOf(getMainLooper()).runOneTask();
            if (notification() != null) {
                progress = Math.max(progress, notification().extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }

        assertEquals(BODY.length, progress);
        assertNull(notification());
        // Any extra or repeated status broadcast makes this list differ and the test fail.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(service.hasLocalFile(url));
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getLocalPath(url)).toPath()));
        assertEquals(url, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        runServices();
        // A second request for a cached URL answers with ALREADY_IN_CACHE carrying the local path,
        // and starts no downloader and shows no notification.
        assertTrue(service.download(url, false));
        shadowOf(getMainLooper()).idle();
        assertEquals(service.getLocalPath(url), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(nextService());
        assertNull(notification());
    }

    @Test
    public void htmlHttpErrorAndDeadHostEndInError() {
        // Three failure kinds: an HTML content type, a 404, and port 1 on the loopback address,
        // where nothing is listening.
        for (String url : new String[]{base + "/page", base + "/gone.mp3", "http://127.0.0.1:1/a.mp3"}) {
            // Sent as a start command intent rather than a binder call, so the intent path is
            // covered as well.
            controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 1);
            runServices();
            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url));
            assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(url));
            assertFalse(new File(service.getLocalPath(url)).exists());
        }
        assertNull(notification());
    }

    @Test
    public void cancelStopsRunningDownloadAndRemovesItsFile() throws Exception {
        String url = base + "/slow.mp3";
        // The downloader runs on its own thread because onHandleIntent blocks for the whole slow
        // stream.
        service.download(url, false);
        Intent download = nextService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));

        // cancelDownload starts the downloader again with a new intent; delivering it through
        // startCommand to the running instance must stop the worker within 5 seconds and leave no
        // file behind.
        service.cancelDownload(url);
        downloader.withIntent(nextService()).startCommand(0, 2);
        worker.join(5000);
        shadowOf(getMainLooper()).idle();

        assertFalse(worker.isAlive());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(url));
        assertFalse(new File(service.getLocalPath(url)).exists());
        assertNull(notification());
    }

    @Test
    public void deleteRemovesCachedFileOrReportsWhyNot() {
        String url = base + "/a.mp3";
        service.download(url, false);
        runServices();
        File file = new File(service.getLocalPath(url));

        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 2);
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.hasLocalFile(url));
        assertEquals(url, last("DELETED").getStringExtra(P + "extra.FROM_URI"));

        // Marks the URL available again and puts a directory with a child at its path, so deleting
        // the file fails; deleteFromCache still returns true and reports the failure as an ERROR
        // broadcast.
        service.setAvailable(url, true);
        assertTrue(new File(file, "child").mkdirs());
        assertTrue(service.deleteFromCache(url));
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // Child first, since a directory that still has entries is not removed by delete.
        new File(file, "child").delete();
        file.delete();
    }

    @Test
    public void cacheIsSavedLoadedAndMergedAcrossRuns() throws IOException {
        // This PAUSED entry with progress 42 goes to "audio_cache.dat" through the SAVE_CACHE
        // intent, while a second map is written directly under "Podcast1107_cache.dat".
        service.setProgressAndStatus("http://x/1.mp3", 42, CacheItem.CacheState.PAUSED);
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        runServices();
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("http://x/2.mp3", CacheItem.CacheState.QUEUED);
        AudioCacheSaver.save(app, "Podcast1107_cache.dat", old);

        // The new service reads "audio_cache.dat" from disk, so progress 42 proves the save;
        // loadAndMerge then adds the other file's entries and removes that file.
        AudioCacheService next = start();
        next.loadAndMerge("Podcast1107_cache.dat");
        runServices();

        assertEquals(42, next.getProgress("http://x/1.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, next.getStatus("http://x/2.mp3"));
        assertFalse(app.getFileStreamPath("Podcast1107_cache.dat").exists());
        assertEquals("Podcast1107_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void downloadForAFormerFileIsWrittenIntoThatFile() throws IOException {
        String url = base + "/a.mp3";
        // The download is queued while "audio_cache.dat" is current, and the file switches before
        // the downloader runs, so the result must land in the former file's map, not in the
        // current one.
        service.download(url, false);
        service.switchFile("other.dat");
        runServices();

        assertEquals(CacheItem.CacheState.NONE, service.getStatus(url));
        AudioCacheMap former = AudioCacheLoader.read(app, "audio_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, former.getStatus(url));
        assertTrue(former.hasLocalFile(url));
        assertEquals(url, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void progressAndStatusReachTheListThroughCacheSession() {
        // The same service seen through CacheSession must report what was set on it, and -1 as the
        // progress of an unknown URL.
        CacheSession session = service;
        service.setProgress("http://x/1.mp3", 1234);
        service.setStatus("http://x/1.mp3", CacheItem.CacheState.PLAYING);
        shadowOf(getMainLooper()).idle();

        assertEquals(1234, session.getProgress("http://x/1.mp3"));
        assertEquals(CacheItem.CacheState.PLAYING, session.getStatus("http://x/1.mp3"));
        assertEquals("http://x/1.mp3", last("STATUS_CHANGE").getStringExtra(P + "extra.FILE"));
        assertEquals(List.of("PLAYING"), statuses);
        assertEquals(-1, session.getProgress("http://x/none.mp3"));
    }

    @Test
    public void mergeTakesTheOtherMapsEntries() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        map.setStatus("b", CacheItem.CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("b", CacheItem.CacheState.CANCELLED);
        other.setStatus("c", CacheItem.CacheState.QUEUED);
        // On a shared key the other map wins, so b becomes CANCELLED; keys held by only one side
        // are kept.
        map.mergeFrom(other);

        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("a"));
        assertEquals(CacheItem.CacheState.CANCELLED, map.getStatus("b"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("c"));
    }

    @Test
    public void statusListenerHearsEachChangeOnce() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        List<String> heard = new ArrayList<>();
        // A repeated QUEUED is not heard again, setProgressAndStatus is heard once and
        // setAvailable not at all.
        map.statusListener = (key, status) -> heard.add(key + status);
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setProgressAndStatus("a", 5, CacheItem.CacheState.PLAYING);
        map.setAvailable("a", true);

        assertEquals(List.of("aQUEUED", "aPLAYING"), heard);
    }

    @Test
    public void leastRecentlyUsedEntryIsEvictedWithItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // With 2 as the first argument, adding c evicts b, since a was read more recently, and
        // adding d evicts a; only a had a local path, and only a is reported to the callback, and
        // its file is deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + success));
        File file = File.createTempFile("evicted", ".mp3");
        map.setLocalPath("a", file.getPath());
        map.setStatus("b", CacheItem.CacheState.QUEUED);
        map.getStatus("a");
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        map.setStatus("d", CacheItem.CacheState.QUEUED);

        assertFalse(map.containsEntry("b"));
        assertFalse(map.containsEntry("a"));
        assertFalse(file.exists());
        assertEquals(List.of("atrue"), deleted);
    }

    @Test
    public void writtenMapReadsBackWhole() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // A key containing a space checks that keys survive writeTo and readFrom; c has no local
        // path and reads back as "".
        map.setLocalPath("http://x/a b.mp3", "/cache/a.mp3");
        map.setAvailable("http://x/a b.mp3", true);
        map.setProgressAndStatus("http://x/a b.mp3", 7, CacheItem.CacheState.DOWNLOADED);
        map.setStatus("http://x/c.mp3", CacheItem.CacheState.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));

        CacheItem item = read.getCacheItem("http://x/a b.mp3");
        assertEquals("/cache/a.mp3", item.localFile);
        assertTrue(item.available);
        assertEquals(7, item.progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertEquals(CacheItem.CacheState.ERROR, read.getStatus("http://x/c.mp3"));
        assertEquals("", read.getLocalPath("http://x/c.mp3"));
    }
}
