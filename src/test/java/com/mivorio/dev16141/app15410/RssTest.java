/*
 * Tests the RSS screen, its fetch service, the reader activity and the content provider under
 * Robolectric. A loopback server serves the mutable feed string at /feed. openRss launches the
 * screen from the dashboard, and runService takes the intent the screen started and runs
 * RssService against the loopback URL in place of the configured one. The list, reader and share
 * tests then read what the service stored, and the last test works with the provider through a
 * ContentResolver only. AsyncTasks run inline, so each fetch is complete when runService returns.
 */
package com.mivorio.dev16141.app15410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RssTest {
    /**
     * Two items whose dates are given in GMT and in +0000; item b is a day newer, so it is listed
     * first. The first description holds HTML tags, which the list shows as plain text.
     */
    static final String FEED = "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>Feed</title>"
            + item("a", "Older", "Mon, 01 Jan 2024 10:00:00 GMT", "<p>First <b>one</b></p>")
            + item("b", "Newer", "Tue, 02 Jan 2024 10:00:00 +0000", "Second one")
            + "</channel></rss>";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Read on every request, so a test can change or truncate what the next fetch returns.
     */
    private String feed = FEED;
    private Rss57555 screen;

    /**
     * The link is the news URL ending in the guid, and content:encoded holds the body "Body of
     * <title>" that the reader loads.
     */
    static String item(String guid, String title, String date, String description) {
        return "<item><title>" + title + "</title><link>https://news.example.com/" + guid + "</link><guid>" + guid
                + "</guid><pubDate>" + date + "</pubDate><description><![CDATA[" + description + "]]></description>"
                + "<content:encoded><![CDATA[<p>Body of " + title + "</p>]]></content:encoded></item>";
    }

    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            // The length is known up front, and closing the stream in the try ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Runs pending main-thread work, such as list updates posted after a fetch.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the RSS screen from its dashboard item, as a user does. */
    Rss57555 openRss() {
        Dashboard_000 dashboard = DashboardTest.startDashboard();
        // The dashboard's cells follow the order of the class array, so this index selects the RSS
        // cell.
        int index = java.util.Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Rss57555.class.getName());
        grid(dashboard).getChildAt(index).performClick();
        screen = Robolectric.buildActivity(Rss57555.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    /** Runs the service the screen started, fetching from the test's server in place of the feed URL. */
    Intent runService() {
        // Removes the next started service intent from the queue; calling this when none was
        // started fails on the null.
        Intent intent = shadowOf(app).getNextStartedService();
        String feedUrl = intent.getStringExtra("URL");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
        // While the service runs, the screen's feedUrl holds the loopback URL the service will
        // fetch; the original value is put back afterwards.
        ReflectionHelpers.setField(screen, "feedUrl", url);
        // putExtra changes this same intent, so the returned intent carries the loopback URL; a
        // test that checks the configured URL must peek at the intent first.
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent.putExtra("URL", url));
        idle();
        ReflectionHelpers.setField(screen, "feedUrl", feedUrl);
        return intent;
    }

    static ViewGroup grid(android.app.Activity activity) {
        // The recycler's first child holds the rows; this is also used for the dashboard grid.
        return (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    static List<String> texts(android.app.Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid(activity).getChildCount(); i++) {
            texts.add(((TextView) grid(activity).getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static MenuItem refreshItem(android.app.Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void openFetchesTheFeedAndListsItsItemsNewestFirst() {
        Rss57555 rss = openRss();
        // Peeking leaves the intent queued for runService.
        Intent intent = shadowOf(app).peekNextStartedService();
        assertEquals(rss.getString(R.string.Rss57555_rss_feed_url), intent.getStringExtra("URL"));
        runService();

        assertTrue(intent.getBooleanExtra("MEDIA_SUPPORT", false));
        assertTrue(intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        // Newest first, by pubDate.
        assertEquals(List.of("Newer", "Older"), texts(rss, R.id.item_title));
        // The HTML in the first description is stripped to plain text.
        assertEquals(List.of("Second one", "First one"), texts(rss, R.id.item_summary));
        assertTrue(texts(rss, R.id.item_date).get(0).contains("2024"));
        assertFalse(refreshItem(rss).isActionViewExpanded());
        // The channel row whose id the intent carried must hold the configured feed URL as its
        // link and a non-empty last_update.
        try (Cursor channel = app.getContentResolver().query(RSSFeedContract.ChannelsTable.CONTENT_URI, null, "_id=?",
                new String[] {"" + intent.getLongExtra("CHANNEL_ID", -1)}, null)) {
            assertTrue(channel.moveToFirst());
            assertEquals(rss.getString(R.string.Rss57555_rss_feed_url), channel.getString(channel.getColumnIndexOrThrow("link")));
            assertFalse(channel.getString(channel.getColumnIndexOrThrow("last_update")).isEmpty());
        }
    }

    @Test
    public void refreshFetchesAtOnceButReopeningWithinFiveMinutesDoesNot() {
        Rss57555 rss = openRss();
        runService();
        // After a fetch nothing else is queued, and a second screen built at once starts no fetch
        // either.
        assertNull(shadowOf(app).getNextStartedService());
        Robolectric.buildActivity(Rss57555.class).setup();
        assertNull(shadowOf(app).getNextStartedService());

        // The refresh menu item fetches regardless of the last update time.
        shadowOf(rss).clickMenuItem(R.id.refresh);
        runService();
        ViewGroup swipe = rss.findViewById(R.id.swipe_container);
        // Pulling from y 10 down to 300 triggers swipe refresh, which stays on until the service's
        // result arrives.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 300, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        runService();
        assertFalse(((SwipeRefreshLayout) swipe).isRefreshing());
    }

    @Test
    public void secondFetchShowsTheChangedItemAndABrokenFeedKeepsWhatWasStored() {
        Rss57555 rss = openRss();
        runService();
        // The same guid with a new description replaces the summary rather than adding a row.
        feed = FEED.replace("Second one", "Second one, corrected");
        shadowOf(rss).clickMenuItem(R.id.refresh);
        runService();
        assertEquals(List.of("Second one, corrected", "First one"), texts(rss, R.id.item_summary));

        // The first 200 characters cut the document off partway, so parsing fails and the stored
        // items stay.
        feed = FEED.substring(0, 200);
        shadowOf(rss).clickMenuItem(R.id.refresh);
        runService();
        assertEquals(List.of("Newer", "Older"), texts(rss, R.id.item_title));
        // The three fetches, the broken one included, produce three FEED_PROCESSED broadcasts
        // whose STARTING flag is false.
        assertEquals(3, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith("FEED_PROCESSED") && !i.getBooleanExtra("STARTING", true)).count());
        assertFalse(refreshItem(rss).isActionViewExpanded());
    }

    static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset;
            // null if none matches.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    RSSClassicContentActivity openReader(Rss57555 rss, int position) {
        // Tapping a row must start the reader, which is then built from that intent.
        grid(rss).getChildAt(position).performClick();
        Intent intent = shadowOf(rss).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
        RSSClassicContentActivity reader = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        idle();
        return reader;
    }

    @Test
    public void tappingAnItemOpensTheReaderAtItWhichSwipesAndGoesUp() {
        Rss57555 rss = openRss();
        runService();
        // Row 1 is Older because the list is newest first.
        RSSClassicContentActivity reader = openReader(rss, 1);

        ViewPager pager = reader.findViewById(R.id.pager);
        View page = currentPage(pager);
        assertEquals("Older", ((TextView) page.findViewById(R.id.content_title)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.content_date)).getText().toString().contains("2024"));
        assertTrue(shadowOf((WebView) page.findViewById(R.id.content_body)).getLastLoadDataWithBaseURL().data.contains("Body of Older"));

        // Dragging right from x 20 to 300 goes to the previous page, which is Newer, so the pager
        // keeps the list's order.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 100, 0));
        idle();
        assertEquals("Newer", ((TextView) currentPage(pager).findViewById(R.id.content_title)).getText().toString());

        shadowOf(reader).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(reader).getNextStartedActivity();
        assertEquals(Rss57555.class.getName(), up.getComponent().getClassName());
        // Up starts the list screen with HomeAsUp set.
        assertTrue(up.getBooleanExtra("HomeAsUp", false));
    }

    @Test
    public void shareFromTheListAndFromTheReader() {
        Rss57555 rss = openRss();
        runService();
        // The row's share button wraps a send intent in a chooser whose text is the link, a colon
        // and the title.
        grid(rss).getChildAt(0).findViewById(R.id.item_share).performClick();
        Intent chooser = shadowOf(rss).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://news.example.com/b: Newer",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        RSSClassicContentActivity reader = openReader(rss, 0);
        shadowOf(reader).clickMenuItem(R.id.share);
        Intent send = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The reader's share sends the title, a colon and the link directly, without a chooser.
        assertEquals("Newer: https://news.example.com/b", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void readerOffersRefreshForInAppLinksGoesBackWithoutAnUpIntentAndSharesNothingWithoutItems() {
        // Item a, shown as Older, loses its link.
        feed = FEED.replace("<link>https://news.example.com/a</link>", "");
        Rss57555 rss = openRss();
        runService();
        grid(rss).getChildAt(1).performClick();
        Intent intent = shadowOf(rss).getNextStartedActivity();

        // With OPEN_LINK_IN_APP, the reader on the linkless Older item shows no refresh item;
        // swiping to Newer, which has a link, brings it.
        RSSClassicContentActivity reader = Robolectric.buildActivity(RSSClassicContentActivity.class,
                new Intent(intent).putExtra("OPEN_LINK_IN_APP", true)).setup().get();
        idle();
        assertNull(refreshItem(reader));
        ViewPager pager = reader.findViewById(R.id.pager);
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 100, 0));
        idle();
        assertTrue(refreshItem(reader) != null);

        // With UP_INTENT removed from this same intent, up just finishes the reader without
        // starting anything.
        intent.removeExtra("UP_INTENT");
        reader = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        idle();
        shadowOf(reader).clickMenuItem(android.R.id.home);
        assertTrue(reader.isFinishing());
        assertNull(shadowOf(reader).getNextStartedActivity());

        // This intent still lacks UP_INTENT. A channel id with no items leaves the reader nothing
        // to share, so share starts no activity.
        reader = Robolectric.buildActivity(RSSClassicContentActivity.class, intent.putExtra("CHANNELID", -5L)).setup().get();
        idle();
        shadowOf(reader).clickMenuItem(R.id.share);
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    /**
     * The fewest columns given here for an item: channel, guid, title and pubdate.
     */
    static ContentValues entry(long channelId, String guid, String pubdate) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("guid", guid);
        values.put("title", "Title " + guid);
        values.put("pubdate", pubdate);
        return values;
    }

    @Test
    public void providerDeduplicatesKeepingReadStateNotifiesOnNamedChangesAndTrimsChannelsOver200() {
        ContentResolver resolver = app.getContentResolver();
        ContentValues channel = new ContentValues();
        channel.put("title", "Feed");
        channel.put("link", "https://feed.example.com/");
        Uri channelUri = resolver.insert(RSSFeedContract.ChannelsTable.CONTENT_URI, channel);
        // Inserting the same channel again returns the first row's URI instead of a new one.
        assertEquals(channelUri, resolver.insert(RSSFeedContract.ChannelsTable.CONTENT_URI, channel));
        long channelId = ContentUris.parseId(channelUri);

        List<Uri> notified = new ArrayList<>();
        // Notifications for the items URI and its descendants are collected, to count which
        // inserts report a change.
        resolver.registerContentObserver(RSSFeedContract.ItemsTable.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notified.add(uri);
            }
        });
        ContentValues values = entry(channelId, "g", "2024-01-01 10:00:00");
        Uri entryUri = resolver.insert(RSSFeedContract.ItemsTable.CONTENT_URI, values);
        values.put("summary", "Only the summary changed");
        // The same channel and guid return the same URI, whether only the summary changes or the
        // pubdate changes too.
        assertEquals(entryUri, resolver.insert(RSSFeedContract.ItemsTable.CONTENT_URI, values));
        values.put("pubdate", "2024-01-02 10:00:00");
        assertEquals(entryUri, resolver.insert(RSSFeedContract.ItemsTable.CONTENT_URI, values));
        // Only two of the three inserts notify, each with the entry's URI.
        assertEquals(List.of(entryUri, entryUri), notified);
        ContentValues read = new ContentValues();
        read.put("has_been_read", true);
        resolver.update(entryUri, read, null, null);
        values.put("summary", "Fetched again");
        // A later fetch updates the summary but keeps has_been_read at 1.
        resolver.insert(RSSFeedContract.ItemsTable.CONTENT_URI, values);
        try (Cursor entry = resolver.query(entryUri, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals("Fetched again", entry.getString(entry.getColumnIndexOrThrow("summary")));
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow("has_been_read")));
        }

        for (int i = 0; i < 200; i++) {
            // Minutes and seconds come from i / 60 and i % 60, so i = 61 gives 10:01:01. All 200
            // dates are distinct and older than entry g.
            resolver.insert(RSSFeedContract.ItemsTable.CONTENT_URI, entry(channelId, "" + i, String.format("2023-01-01 10:%02d:%02d", i / 60, i % 60)));
        }
        // A new provider instance is set up before the next query, which then sees the trimmed
        // table.
        Robolectric.setupContentProvider(RSSFeedProvider.class, RSSFeedContract.AUTHORITY);
        try (Cursor entries = resolver.query(RSSFeedContract.ItemsTable.CONTENT_URI, null, null, null, null)) {
            // The 201 rows become 100. With Title 101 as the last row, these are entry g plus
            // items 199 down to 101, the newest, in newest-first order.
            assertEquals(100, entries.getCount());
            assertTrue(entries.moveToLast());
            assertEquals("Title 101", entries.getString(entries.getColumnIndexOrThrow("title")));
        }
        values.remove("channel_id");
        // An item without channel_id is still inserted and gets a URI.
        assertTrue(resolver.insert(RSSFeedContract.ItemsTable.CONTENT_URI, values) != null);
    }
}
