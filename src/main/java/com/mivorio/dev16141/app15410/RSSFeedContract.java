package com.mivorio.dev16141.app15410;

import android.net.Uri;

/**
 * The URIs of RSSFeedProvider's two tables: the feeds (channels) and their items (entries).
 */
public final class RSSFeedContract {
    public static final String AUTHORITY = "com.mivorio.dev16141.app15410.provider.RSSFeed";

    public static final class ChannelsTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class ItemsTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    }
}
