/*
 * Handles each intent on the IntentService's worker thread. onHandleIntent sends FEED_STARTING,
 * then fetch opens the URL and parse walks the XML with a namespace-aware pull parser, turning
 * each item element into ContentValues. Each item is inserted through the provider under the
 * channel id, and the returned row ids are collected for the NOT IN list of the optional delete.
 * FEED_PROCESSED is sent from finally, so it follows FEED_STARTING even after an I/O or XML error.
 */
package com.mivorio.dev16141.app15410;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches the RSS 2.0 feed at the intent's URL and stores its items in channel CHANNEL_ID through
 * RSSFeedProvider; with REMOVE_ITEMS_NOT_IN_FEED, the channel's items that left the feed go. It
 * broadcasts FEED_STARTING before and FEED_PROCESSED after, also when the feed fails.
 */
public class RssService extends IntentService {
    private static final String TAG = "RssService";
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    public RssService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // A missing CHANNEL_ID becomes -1, and the items are then stored under channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast("com.mivorio.dev16141.app15410.intent.action.FEED_STARTING", url, true);
        try {
            List<ContentValues> items = fetch(url, intent.getBooleanExtra("MEDIA_SUPPORT", false));
            ContentResolver resolver = getContentResolver();
            // args starts with the channel id for the first ? of the delete selection, and each
            // inserted row id follows, one for each placeholder in kept. For two items with ids 7
            // and 9, the selection is "channel_id=? AND _id NOT IN (?,?)" and args are [channelId,
            // "7", "9"].
            List<String> args = new ArrayList<>();
            args.add(Long.toString(channelId));
            StringBuilder kept = new StringBuilder();
            for (ContentValues item : items) {
                item.put("channel_id", channelId);
                // parseId reads the row id at the end of the URI that the provider returns; that
                // id marks the item as still present in the feed.
                args.add(Long.toString(ContentUris.parseId(resolver.insert(RSSFeedContract.ItemsTable.CONTENT_URI, item))));
                kept.append(kept.length() == 0 ? "?" : ",?");
            }
            // With zero items, kept stays empty and the selection ends in "NOT IN ()". SQLite
            // treats that as true for every row, so all of the channel's items are deleted.
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                resolver.delete(RSSFeedContract.ItemsTable.CONTENT_URI,
                        "channel_id=? AND _id NOT IN (" + kept + ")", args.toArray(new String[0]));
            }
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Feed not loaded: " + url, e);
        } finally {
            broadcast("com.mivorio.dev16141.app15410.intent.action.FEED_PROCESSED", url, false);
        }
    }

    private void broadcast(String action, String url, boolean starting) {
        sendBroadcast(new Intent(action).putExtra("URL", url).putExtra("STARTING", starting));
    }

    private static List<ContentValues> fetch(String url, boolean mediaSupport) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing lets getNamespace tell content:encoded and media:thumbnail
            // apart from plain elements; elements without a namespace report "".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // With a null encoding, the parser takes the encoding from the XML declaration.
            parser.setInput(in, null);
            return parse(parser, mediaSupport);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * item holds the entry being built and is null outside an item element, so the channel's own
     * title, link and description fall into the item == null branch and are skipped. The item end
     * tag is tested before the start-tag filter, because every later branch handles start tags
     * only.
     */
    private static List<ContentValues> parse(XmlPullParser parser, boolean mediaSupport) throws IOException, XmlPullParserException {
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            String ns = parser.getNamespace();
            // An item with no usable pubDate is flagged has_date false before it is kept.
            if (event == XmlPullParser.END_TAG && "item".equals(name) && ns.isEmpty()) {
                if (!item.containsKey("pubdate")) {
                    item.put("has_date", false);
                }
                items.add(item);
                item = null;
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if ("item".equals(name) && ns.isEmpty()) {
                item = new ContentValues();
            } else if (item == null) {
                continue;
            } else if (CONTENT_NS.equals(ns) && "encoded".equals(name)) {
                item.put("content", parser.nextText());
            } else if (MEDIA_NS.equals(ns) && "thumbnail".equals(name) && mediaSupport) {
                item.put("thumb", parser.getAttributeValue(null, "url"));
            } else if (!ns.isEmpty()) {
                continue;
            } else if ("enclosure".equals(name) && mediaSupport) {
                item.put("media_link", parser.getAttributeValue(null, "url"));
            } else if ("description".equals(name)) {
                String description = parser.nextText();
                item.put("description", description);
                // summary is the description's HTML reduced to trimmed plain text, the form the
                // cards show.
                item.put("summary", Html.fromHtml(description).toString().trim());
            } else if ("pubDate".equals(name)) {
                // An unparseable date leaves pubdate unset, and the item then gets has_date false
                // at its end tag.
                Date published = DateParser.parse(parser.nextText());
                if (published != null) {
                    item.put("pubdate", DateParser.format(published));
                }
            } else if ("title".equals(name) || "link".equals(name) || "guid".equals(name) || "author".equals(name)) {
                // The column name is the element name itself.
                item.put(name, parser.nextText().trim());
            }
        }
        return items;
    }
}
