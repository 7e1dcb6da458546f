/*
 * Exercises the podcast screen end to end under Robolectric, against a loopback HTTP server that
 * serves an RSS feed at /feed, 5000-byte audio bodies for /ep paths and a 404 for /gone. setUp
 * starts the server, creates one instance each of the audio, cache and playlist services, and maps
 * binds to them, so the screen and the assertions share their state. open() launches the screen
 * through the dashboard. runServices() then hands every started service intent to those instances
 * until the queue is empty; click, contextMenu and the menu tests call it after each action. The
 * feed field is read on every request, so a test can change what the next fetch returns.
 */
package com.mivorio.dev16141.app15410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * Package prefix used to build the action names of the bind intents registered in setUp.
     */
    private static final String P = "com.mivorio.dev16141.app15410.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Read on every /feed request; null makes the handler answer 500 with no body, which tests use
     * as a broken feed.
     */
    private String feed;
    /**
     * These are the only service instances in play. runServices hands intents to them and the
     * shadow application returns their binders, so the screen and the assertions see one player
     * and one cache.
     */
    private AudioService player;
    private AudioCacheService cache;
    private Podcast1107_PlaylistManager manager;
    private ActivityController<Podcast1107> controller;
    private Podcast1107 podcast;

    /** The playlist manager, reading the feed from the test's server in place of the placeholder URL. */
    public static class LoopbackManager extends Podcast1107_PlaylistManager {
        /**
         * Static because Robolectric creates the service itself with no way to pass arguments;
         * setUp assigns it before the service is built.
         */
        static String feedUrl;

        /**
         * Only the track-files array lookup is replaced, by a one-element array holding the
         * loopback feed URL; every other id falls through to the real resources.
         */
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            // Built from the same assets, metrics and configuration, so lookups other than the
            // overridden one behave as before.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Podcast1107_track_files ? new String[]{feedUrl} : super.getStringArray(id);
                }
            };
        }
    }

    /**
     * The description is an HTML paragraph "About <title>" wrapped in CDATA. A null enclosure
     * leaves the item without audio, which the expansion test relies on to see it dropped.
     */
    static String item(String title, String date, String enclosure) {
        return "<item><title>" + title + "</title><pubDate>" + date + "</pubDate><description><![CDATA[<p>About "
                + title + "</p>]]></description>" + (enclosure == null ? "" : "<enclosure url=\"" + enclosure + "\" type=\"audio/mpeg\"/>") + "</item>";
    }

    /**
     * The channel values (author Ann, logo URL, description, link) are the ones the expansion test
     * checks against the built playlist.
     */
    private String feed(String... items) {
        return "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Cast</title>"
                + "<link>https://cast.example/</link><description>All about casts</description><itunes:author>Ann</itunes:author>"
                + "<image><url>https://cast.example/logo.png</url><link>https://cast.example/img</link></image>"
                + String.join("", items) + "</channel></rss>";
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // For HttpServer a length of -1 means no body and 0 would mean chunked, so empty bodies
        // map to -1; writing the empty array afterwards sends nothing.
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        // Closing finishes the exchange; without it the client would keep waiting for the rest of
        // the response.
        exchange.close();
    }

    @Before
    public void setUp() throws IOException {
        // Every data source reports 600000 ms of audio with no preparation delay, so playback
        // prepares at once and positions up to ten minutes are valid.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // AsyncTasks run inline on the calling thread, so fetches and downloads are complete when
        // the call that triggered them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; base is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 500 with an empty body when feed is null, otherwise the current feed as UTF-8.
        server.createContext("/feed", ex -> reply(ex, feed == null ? 500 : 200, "application/rss+xml",
                feed == null ? new byte[0] : feed.getBytes(StandardCharsets.UTF_8)));
        // Contexts match by path prefix, so /ep1.mp3, /ep2.mp3 and /ep3.mp3 all get the same 5000
        // zero bytes.
        server.createContext("/ep", ex -> reply(ex, 200, "audio/mpeg", new byte[5000]));
        server.createContext("/gone", ex -> reply(ex, 404, "audio/mpeg", new byte[0]));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        LoopbackManager.feedUrl = base + "/feed";
        // The third item points at /gone so the download test can see an enclosure that fails.
        feed = feed(item("Episode One", "Tue, 02 Jan 2024 12:00:00 GMT", base + "/ep1.mp3"),
                item("Episode Two", "Wed, 03 Jan 2024 12:00:00 GMT", base + "/ep2.mp3"),
                item("Episode Gone", "Thu, 04 Jan 2024 12:00:00 GMT", base + "/gone.mp3"));

        // Called before the cache service is created in the lines that follow.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        player = Robolectric.setupService(AudioService.class);
        cache = Robolectric.setupService(AudioCacheService.class);
        // The service is only created, never started: runServices calls onHandleIntent directly,
        // and the subclass makes the fetch hit the loopback feed.
        manager = Robolectric.buildIntentService(LoopbackManager.class).create().get();
        // An intent with this action and component binds to the player's own binder; the next
        // statement does the same for the cache.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Opens the podcast from the dashboard and lets its services work. */
    private void open() {
        // Building the activity from the intent the dashboard started gives it the same extras a
        // real tap would.
        Dashboard_000 dashboard = DashboardTest.startDashboard();
        DashboardTest.tap(dashboard, Podcast1107.class.getName());
        controller = Robolectric.buildActivity(Podcast1107.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        podcast = controller.get();
        // Without this, the feed fetch and the playlist load would still be queued and the list
        // would be empty.
        runServices();
    }

    /** Hands each intent started to the real service, until none is left. */
    private void runServices() {
        // Idling first runs posted main-thread work, which may start more services. The loop ends
        // only when idling leaves no started service, so services started while others were being
        // handled are picked up too.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Flags 0 and start id 1 stand for a plain first start.
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(Podcast1107_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else {
                // Any other service named by a started intent is created fresh from its class name
                // with that intent, and its onHandleIntent is called by reflection.
                Object helper = Robolectric.buildService(ReflectionHelpers.loadClass(getClass().getClassLoader(), name)
                        .asSubclass(Service.class), intent).create().get();
                ReflectionHelpers.callInstanceMethod(helper, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
        }
    }

    private void click(int id) {
        podcast.findViewById(id).performClick();
        runServices();
    }

    private ViewGroup rows() {
        // The rows are the children of the recycler's first child view, not of the recycler
        // itself.
        return (ViewGroup) ((RecyclerView) podcast.findViewById(R.id.recycler)).getChildAt(0);
    }

    private List<String> column(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            texts.add(((TextView) rows().getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void pick(int position, int title) {
        // A long-press opens the row's context menu as an AlertDialog; entries are matched by
        // their localized title.
        rows().getChildAt(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(podcast.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                // Only the main looper is idled, not the services, so callers can look at
                // in-between state such as a queued download.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no entry has that title, and fails the test with the title's text.
        throw new AssertionError("No " + podcast.getString(title));
    }

    private void contextMenu(int position, int title) {
        // pick followed by runServices, for actions whose effect is only visible after the
        // services run.
        pick(position, title);
        runServices();
    }

    private MenuItem refreshItem() {
        // Its action view is expanded while a refresh is pending and collapsed when the refresh
        // ends.
        return ((Toolbar) podcast.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void openListsTheFeedsEpisodesAndLoadsThemFromTheFileWhileFresh() {
        open();
        assertEquals(List.of("Episode One", "Episode Two", "Episode Gone"), column(R.id.track_list_title));
        assertEquals("About Episode Two", column(R.id.track_list_description).get(1));
        // No episode is downloaded yet, so every status text is empty.
        assertEquals(List.of("", "", ""), column(R.id.track_list_status));
        assertTrue(app.getFileStreamPath("Podcast1107_playlist.json").exists());

        // The server now serves only Episode Three, yet reopening still lists the first three, so
        // the saved playlist file is read instead of fetching again.
        feed = feed(item("Episode Three", "Fri, 05 Jan 2024 12:00:00 GMT", base + "/ep3.mp3"));
        open();
        assertEquals(List.of("Episode One", "Episode Two", "Episode Gone"), column(R.id.track_list_title));
    }

    @Test
    public void refreshFetchesTheFeedAgainAndABrokenFeedLeavesTheList() {
        open();
        feed = feed(item("Episode Three", "Fri, 05 Jan 2024 12:00:00 GMT", base + "/ep3.mp3"));
        shadowOf(podcast).clickMenuItem(R.id.refresh);
        // Checked before runServices, while the fetch is still queued.
        assertTrue(refreshItem().isActionViewExpanded());
        runServices();
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(List.of("Episode Three"), column(R.id.track_list_title));

        // The next fetch gets a 500; the list keeps Episode Three and the spinner still collapses.
        feed = null;
        shadowOf(podcast).clickMenuItem(R.id.refresh);
        runServices();
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(List.of("Episode Three"), column(R.id.track_list_title));
    }

    @Test
    public void tapOpensTheEpisodeScreen() {
        open();
        rows().getChildAt(1).performClick();
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast1107_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast1107_Episode episode = Robolectric.buildActivity(Podcast1107_Episode.class, intent).setup().get();
        assertEquals("Episode Two", ((TextView) episode.findViewById(R.id.episode_title)).getText().toString());
        // Shown as the long form of the item's pubDate, Wed, 03 Jan 2024.
        assertEquals("January 3, 2024", ((TextView) episode.findViewById(R.id.episode_date)).getText().toString());
        assertEquals("About Episode Two", ((TextView) episode.findViewById(R.id.episode_description)).getText().toString());
    }

    @Test
    public void streamResumesWhereItStoppedAndTheMenuControlsIt() {
        open();
        contextMenu(1, R.string.audio_context_menu_stream);
        assertTrue(player.isPlaying());
        assertEquals("Episode Two", player.getCurrentItem().title);
        // goto_current_track opens the episode screen at the playing row, index 1.
        shadowOf(podcast).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast1107_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

        // Advancing the clock five seconds moves the playing position to about 5000 ms. After
        // pause, stop and a new stream, the position is at least that, so streaming resumes rather
        // than restarting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        contextMenu(1, R.string.audio_context_menu_pause);
        assertTrue(player.isPaused());
        contextMenu(1, R.string.audio_context_menu_stop);
        assertTrue(player.isStopped());
        contextMenu(1, R.string.audio_context_menu_stream);
        assertTrue(player.getPosition() >= 5000);

        // Rewind brings the position back under one second, and the cache's stored progress for
        // the URL is 0.
        contextMenu(1, R.string.audio_context_menu_rewind);
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, cache.getProgress(base + "/ep2.mp3"));
    }

    @Test
    public void theControlsPlayPauseStopMoveThroughTheEpisodesAndRepeat() {
        open();
        // With no episode chosen, play starts the first one.
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Episode One", ((TextView) podcast.findViewById(R.id.track_title)).getText().toString());
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.next);
        assertEquals("Episode Two", ((TextView) podcast.findViewById(R.id.track_title)).getText().toString());
        click(R.id.stop);
        assertTrue(player.isStopped());
        // Each tap moves OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
    }

    @Test
    public void downloadsShowTheirStateAndPlayDeleteOrFail() {
        open();
        // pick, not contextMenu, so the row can be seen as Queued before the cache service has
        // run.
        pick(0, R.string.audio_context_menu_download);
        assertEquals("Queued", column(R.id.track_list_status).get(0));
        runServices();
        assertEquals("Downloaded", column(R.id.track_list_status).get(0));
        // Stopping and restarting the screen, then running the services, must leave the downloaded
        // file in the cache.
        controller.stop().restart();
        runServices();
        assertTrue(cache.hasLocalFile(base + "/ep1.mp3"));

        contextMenu(1, R.string.audio_context_menu_download_and_play);
        assertTrue(cache.hasLocalFile(base + "/ep2.mp3"));
        assertTrue(player.isPlaying());
        assertEquals("Episode Two", player.getCurrentItem().title);

        // Delete removes the local file and reports it in a toast.
        contextMenu(0, R.string.audio_context_menu_delete);
        assertFalse(cache.hasLocalFile(base + "/ep1.mp3"));
        assertEquals(podcast.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // The /gone enclosure answers 404, so the row shows the failure and the toast names the
        // URL.
        contextMenu(2, R.string.audio_context_menu_download);
        assertEquals("Download failed", column(R.id.track_list_status).get(2));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(base + "/gone.mp3"));
    }

    @Test
    public void shareSendsTheEpisodeFromTheRowAndTheToolbar() {
        open();
        contextMenu(0, R.string.audio_context_menu_share);
        String text = shadowOf(podcast).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The text begins with the listening_to string formatted with the title and short date,
        // and ends with the enclosure URL.
        assertTrue(text.startsWith(podcast.getString(R.string.listening_to, "Episode One (Jan 2, 2024) ")));
        assertTrue(text.endsWith(base + "/ep1.mp3"));

        // Streaming and then stopping row 0 makes Episode One the current item, so the toolbar
        // share must produce the same text as the row share.
        contextMenu(0, R.string.audio_context_menu_stream);
        contextMenu(0, R.string.audio_context_menu_stop);
        shadowOf(podcast).clickMenuItem(R.id.share);
        Intent share = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void preferencesOpenThePodcastPreferences() {
        open();
        shadowOf(podcast).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expansionSkipsItemsWithoutEnclosureKeepsBadDatesAndFailsOnABrokenFeed() {
        // The first item has no enclosure and should be skipped; the second has an unparseable
        // date and should be kept with a null year.
        feed = feed(item("No audio", "Tue, 02 Jan 2024 12:00:00 GMT", null), item("Undated", "someday", base + "/ep1.mp3"));
        // The same one-element array is passed for both of those parameters, one entry per feed
        // URL.
        String[] one = {""};
        // build() returns the expanded playlist here, and null when the feed cannot be read, as
        // the last two asserts show.
        Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                .expand(new String[]{base + "/feed"}, one, one, new String[]{"podcast"}).build();
        assertEquals(1, playlist.size());
        assertEquals("Undated", playlist.getItem(0).title);
        assertNull(playlist.getItem(0).year);
        assertEquals("Ann", playlist.author);
        assertEquals("https://cast.example/logo.png", playlist.imageUrl);
        assertEquals("All about casts", playlist.description);
        assertEquals("https://cast.example/", playlist.link);

        // Truncated XML that cannot be parsed, so build() must return null.
        feed = "<rss><channel><item><title>Cut";
        assertNull(new Playlist.PlaylistExpander("id", "name").expand(new String[]{base + "/feed"}, one, one, new String[]{"podcast"}).build());
        // The server now answers 500, and build() again returns null.
        feed = null;
        assertNull(new Playlist.PlaylistExpander("id", "name").expand(new String[]{base + "/feed"}, one, one, new String[]{"podcast"}).build());
    }
}
