/*
 * Stores RSS channels and their entries in an SQLite database and serves them through content URIs
 * that a static UriMatcher maps to integer codes. Inserts avoid duplicates: a channel with the
 * same title and link returns the existing row, and an entry is looked up first by guid and then
 * by title, thumb and optionally pubdate, being rewritten only when compared fields differ. The
 * nested helper builds and upgrades the schema and, each time it is constructed, trims long
 * channels and deletes the cached thumbnail files named in their _data column. cacheDir is static
 * and set only in the helper constructor, so it stays null until getHelper has built the helper.
 * Query, update and delete pick a table from the URI code and add an _id or channel_id filter
 * taken from the path.
 */
package com.mivorio.dev16141.app15410;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.mivorio.dev16141.app15410.RSSFeedContract.ChannelsTable;
import com.mivorio.dev16141.app15410.RSSFeedContract.ItemsTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {

    private static final UriMatcher uriMatcher;
    private static HashMap<String, String> channelProjectionMap;
    private static HashMap<String, String> entryProjectionMap;
    /**
     * Set from the external cache directory when a DatabaseHelper is built; thumbnail paths
     * recorded in _data point into it as thumb_<rowId>.bmp.
     */
    private static File cacheDir;
    /**
     * Owns the rssfeed.db file at schema version 4; onUpgrade only handles stepping up to 4.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context) {
            super(context, "rssfeed.db", null, 4);
            cacheDir = context.getExternalCacheDir();
            // getWritableDatabase runs onCreate or onUpgrade first, so trimming always sees the
            // current schema; it runs on every construction of the helper.
            trimEntries();



        }

        /**
         * Removes the plain files directly inside cacheDir; File.delete leaves non-empty
         * subdirectories in place. Used only when onUpgrade rebuilds the tables.
         */
        private static void deleteCachedFiles() {
            if( cacheDir.isDirectory() ) {
                String[] children = cacheDir.list();
                for( int i = 0; i < children.length; i++ ) {
                    new File(cacheDir, children[i]).delete();
                }
            }
        }

        /**
         * A channel is trimmed only once it has more than 200 entries, and then back down to its
         * 100 newest by pubdate, so trimming is not repeated on every start. Example: 250 entries
         * lose the 150 oldest; a channel with exactly 200 is left alone. Files named in _data are
         * deleted before their rows so no cached thumbnail outlives its entry.
         */
        private void trimEntries() {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cChannels = db.rawQuery("SELECT * FROM rssfeed_channel", null);
            Cursor cEntries = null;
            if ((cChannels != null) && cChannels.moveToFirst()) {
                do {
                    // Column 0 is _id, per the column order in onCreate.
                    long id = cChannels.getLong(0);
                    SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + String.valueOf(id));
                    long count = statement.simpleQueryForLong();
                    statement.close();
                    if (count > 200) {
                        //Clean thumbnails etc before deletion
                        if (cEntries != null)
                            cEntries.close();
                        // In SQLite LIMIT -1 means no limit, so OFFSET 100 selects every entry
                        // after the 100 newest; pubdate is TEXT, so the ordering compares strings.
                        cEntries = db.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + id + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)", null);
                        if (cEntries.moveToFirst()) {
                            do {
                                // A -1 index means the table has no _data column, and the file
                                // step is skipped.
                                int columnIndex = cEntries.getColumnIndex("_data");
                                if (columnIndex != -1) {
                                    String path = cEntries.getString(columnIndex);
                                    File file = new File(path);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            } while (cEntries.moveToNext());
                        }
                        // Same subquery as the select above, so exactly the rows whose files were
                        // just removed are deleted.
                        db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + Long.toString(id) + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");
                    }
                } while (cChannels.moveToNext());
            }
            if (cChannels != null)
                cChannels.close();
            if (cEntries != null)
                cEntries.close();


        }
        @Override
        public final void onCreate(SQLiteDatabase db) {
            // title and link are each UNIQUE, but findChannelId matches on both together; a new
            // channel sharing only its title with an existing one makes db.insert return -1, and
            // doInsert then throws IllegalStateException.
            db.execSQL("CREATE TABLE rssfeed_channel" +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE," +
                    "link TEXT UNIQUE,last_update TEXT);");
            // _data holds the cached thumbnail path that trimEntries and openFile rely on;
            // doInsert sets it to an empty string when there is no thumbnail.
            db.execSQL("CREATE TABLE rssfeed_entry"
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                    + "title TEXT,description TEXT,summary TEXT,content TEXT,"
                    + "link TEXT,pubdate TEXT,updated TEXT,author TEXT,"
                    + "thumb TEXT,has_been_read boolean,media_link TEXT,guid TEXT,last_update TEXT,_data TEXT);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            assert(newVersion == 4);
            // Any version outside the 1 to 4 upgrade path drops both tables and the cached files
            // and starts empty, losing all stored feeds.
            if (newVersion != 4 || oldVersion <= 0 || oldVersion > 4)
            {
                db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
                db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
                deleteCachedFiles();
                onCreate(db);
                return;
            }

            // The cases fall through on purpose: version 1 runs all three ALTERs, version 3 only
            // adds last_update. Each SQLException is caught so an already existing column does not
            // stop the steps that follow.
            switch (oldVersion)
            {
                case 1:
                    try { db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT"); } catch (SQLException ex) { }
                case 2:
                    try { db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT"); } catch (SQLException ex) { }
                case 3:
                    try { db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT"); } catch (SQLException ex) { }
                case 4:
                    break;
            }
        }

    }
    /**
     * Built once per provider instance and reused by every later getHelper call.
     */
    private DatabaseHelper dbHelper;

    @Override
    public final SQLiteOpenHelper getHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }
        return dbHelper;
    }

    /**
     * Handles code 1 (channels) and code 3 (entries) and returns the URI of either the new row or
     * the matched existing one. has_date is a control key, not a column: it is stripped before any
     * write, and when false the title lookup ignores pubdate. It counts as true when missing or
     * when no values are passed.
     */
    @Override
    public final Uri doInsert(Uri uri, ContentValues all_values) {

        Boolean has_date = all_values != null ? all_values.getAsBoolean("has_date") : null;
        if(has_date == null)
            has_date = true;
        ContentValues values;
        if (all_values != null)
        {
            // Works on a copy, so removing has_date and filling defaults leave all_values as
            // given; all_values is checked later for has_been_read.
            values = new ContentValues(all_values);
        }
        else
        {
            values = new ContentValues();
        }
        if(values.containsKey("has_date"))
        {
            values.remove("has_date");
        }
        int match = uriMatcher.match(uri);
        SQLiteDatabase db = openHelper.getWritableDatabase();

        switch (match)
        {
            // Codes 2, 4, 5 and 7 end here; only code 3 falls through to the entry code below.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            case 1:
                if (!values.containsKey("title"))
                {
                    values.put("title", Resources.getSystem().getString(android.R.string.untitled));
                }
                if (!values.containsKey("link"))
                {
                    values.put("link", "");
                }
                if (!values.containsKey("last_update"))
                {
                    values.put("last_update", "");
                }
                //First make sure we need to insert it
                Long channelId = findChannelId(db, (String)values.get("title"), (String)values.get("link"));

                if (channelId == null) {
                    long rowId = db.insert("rssfeed_channel", "title", values);

                    if (rowId < 0L)
                    {
                        throw new IllegalStateException("could not insert content values: " + values);
                    } else
                    {
                        Uri channelUri = ContentUris.withAppendedId(ChannelsTable.CONTENT_URI, rowId);
                        assert(channelUri != null);
                        notifyChange(channelUri);
                        return channelUri;
                    }
                }
                else
                {
                    return ContentUris.withAppendedId(ChannelsTable.CONTENT_URI, channelId);
                }
            case 3:
                break;
        }
        // Every missing entry column gets a default so the stored row and the comparisons below
        // see non-null values for these keys; author and _data get none.
        if (!values.containsKey("channel_id"))
        {
            values.put("channel_id", 0);
        }
        if (!values.containsKey("title"))
        {
            values.put("title", Resources.getSystem().getString(android.R.string.untitled));
        }
        if (!values.containsKey("description"))
        {
            values.put("description", "");
        }
        if (!values.containsKey("summary"))
        {
            values.put("summary", "");
        }
        if (!values.containsKey("content"))
        {
            values.put("content", "");
        }
        if (!values.containsKey("link"))
        {
            values.put("link", "");
        }
        if (!values.containsKey("pubdate"))
        {
            values.put("pubdate", DateParser.currentDateString());
        }
        if (!values.containsKey("updated"))
        {
            values.put("updated", "");
        }
        if (!values.containsKey("thumb"))
        {
            values.put("thumb", "");
        }
        if (!values.containsKey("has_been_read"))
        {
            values.put("has_been_read", false);
        }
        // Computed after the default, so a missing updated value counts as no updated date.
        boolean hasUpdated = !values.get("updated").equals("");
        if (!values.containsKey("media_link"))
        {
            values.put("media_link", "");
        }
        if (!values.containsKey("guid"))
        {
            values.put("guid", "");
        }
        // An empty last_update is treated like a missing one and replaced with the current date
        // string.
        if (!values.containsKey("last_update") || values.get("last_update").equals(""))
        {
            values.put("last_update", DateParser.currentDateString());
        }
        // getAsLong also takes the Integer default above or an int id from the caller.
        Long cid = values.getAsLong("channel_id");
        // These casts assume the caller passed String values; any other type throws
        // ClassCastException.
        String title = (String)values.get("title");
        String guid = (String)values.get("guid");
        String thumbURL = (String)values.get("thumb");

        // An empty guid makes findEntryByGuid return null at once, so such entries are matched by
        // title only.
        Map<String, String> existingMap = findEntryByGuid(db, cid, guid, title);
        if (existingMap == null) {
            String pubDate = null;
            // With has_date false, pubDate stays null and findEntryByTitle matches regardless of
            // publication date.
            if (has_date.booleanValue()) {
                pubDate = (String) values.get("pubdate");
            }
            existingMap = findEntryByTitle(db, cid, title, pubDate, thumbURL);
        }
        Long existingId = null;
        if (existingMap == null) {
            /* NEW ENTRY */
            try {
                // The row is inserted before _data is known because the thumbnail file name uses
                // the new rowId, e.g. rowId 42 gives thumb_42.bmp; the update below then stores
                // that path.
                long rowId = db.insert("rssfeed_entry", "title", values);

                if (rowId < 0L)
                {
                    throw new IllegalStateException("could not insert content values: " + values);
                }
                Uri entryUri = ContentUris.withAppendedId(ItemsTable.CONTENT_URI, rowId);

                if (thumbURL != null && !thumbURL.equals("")) {
                    // Only the path is recorded here; no file is written.
                    if (!cacheDir.exists())
                        cacheDir.mkdirs();
                    File cacheImg = new File(cacheDir, "thumb_" + rowId + ".bmp");
                    values.put("_data", cacheImg.getPath()); // Path of the cached thumbnail
                }
                else
                {
                    values.put("_data", "");    // Make sure it's blank so later cleanup code will work ok
                }
                db.update("rssfeed_entry", values, "_id=?", new String[] {
                        String.valueOf(rowId)});
                assert(entryUri != null);
                notifyChange(entryUri);
                return entryUri;
            } catch (Exception ex) {
            }
        }
        else {
            /* EXISTING ENTRY */
            // The stored read state stays unless the caller gives one; the default above is for
            // new entries.
            if (all_values == null || !all_values.containsKey("has_been_read"))
                values.remove("has_been_read");
            // The finders always put _id, taken from column 0 of the matched row.
            String id = existingMap.get("_id");
            if (id != null) {
                existingId = Long.parseLong(id);
            }
            // Entries with an updated date are always overwritten; others only when a compared field changed,
            // and only changes to the first group of fields are notified
            if(!hasUpdated || existingId == null) {
                // A field counts as changed when only one side is null or the values differ by
                // equals; e.g. a stored author with no author in values is a change, while null on
                // both sides is not.
                boolean hasChanges = hasChanged(existingMap, values, Arrays.asList(new String[]{"title", "pubdate", "updated", "thumb", "media_link"}));
                boolean hasSilentChanges = hasChanged(existingMap, values, Arrays.asList(new String[]{"description", "summary", "content", "link", "author", "last_update"}));

                if (hasChanges || hasSilentChanges) {
                    Uri newUrl = ContentUris.withAppendedId(ItemsTable.CONTENT_URI, existingId);
                    // The stored _data survives the rewrite because values carries no _data key on
                    // this path.
                    db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(existingId)});

                    assert (newUrl != null);
                    if (hasChanges)
                        notifyChange(newUrl);
                    return newUrl;
                }
            }
            else
            {
                // With an updated date the row is always rewritten, but observers are told only
                // when the updated string differs, e.g. stored "X" and new "X" gives a silent
                // write.
                String oldUpdated = existingMap.get("updated");
                String newUpdated = (String)values.get("updated");

                Uri newUrl = ContentUris.withAppendedId(ItemsTable.CONTENT_URI, existingId);
                db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(existingId)});

                assert (newUrl != null);
                if (oldUpdated == null ||!oldUpdated.equals(newUpdated))
                    notifyChange(newUrl);
                return newUrl;
            }
        }
        // Reached with no write when a matched entry had no changed fields; the URI still points
        // at that entry.
        Uri newUrl = ContentUris.withAppendedId(ItemsTable.CONTENT_URI, existingId);
        return newUrl;


    }

    /**
     * Returns the first entry with this guid in the channel (and this title when it is non-null)
     * as a map of column name to string value, or null when guid is null or empty or nothing
     * matches.
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channel_id, String guid, String title) {
        Map<String, String> existingMap = null;

        Cursor cursor = null;
        if (guid != null && guid.length() > 0) {
            try {
                String SQL = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
                ArrayList<String> args = new ArrayList<String>();
                args.add(guid);
                args.add(Long.toString(channel_id));
                //If valid title then add it
                if(title != null) {
                    SQL += " AND title=?";
                    args.add(title);
                }
                cursor = db.rawQuery(SQL, args.toArray(new String[args.size()]));

                if (cursor.moveToFirst()) {
                    Long existingId = cursor.getLong(0);
                    existingMap = new HashMap<String, String>();
                    existingMap.put("_id", Long.toString(existingId));
                    existingMap.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
                    for (int i = 1; i < cursor.getColumnCount(); i++) {
                        existingMap.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return existingMap;
    }

    /**
     * Exact match on title, channel and thumb, plus pubdate when given; doInsert defaults thumb to
     * an empty string, so entries without a thumbnail match each other on that column.
     */
    private static Map<String, String> findEntryByTitle(SQLiteDatabase db, long channel_id, String title, String pubDate, String thumbURL) {
        Map<String, String> existingMap = null;

        Cursor cursor = null;
        try {
            String SQL = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
            ArrayList<String> args = new ArrayList<String>();

            args.add(title);
            args.add(Long.toString(channel_id));
            args.add(thumbURL);
            if (pubDate != null) {
                SQL += " AND pubdate=?";
                args.add(pubDate);
            }
            cursor = db.rawQuery(SQL, args.toArray(new String[args.size()]));

            if (cursor.moveToFirst()) {
                Long existingId = cursor.getLong(0);
                existingMap = new HashMap<String, String>();
                existingMap.put("_id", Long.toString(existingId));
                existingMap.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    existingMap.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return existingMap;
    }

    /**
     * Compares only the listed keys and checks all of them. The stored side is always String, so a
     * new value of another type, e.g. Integer 1 against "1", counts as changed.
     */
    private static boolean hasChanged(Map<String, String> existingMap, ContentValues newMap, List<String> keys) {
        boolean result = false;
        Iterator<String> iKeys = keys.iterator();

        while(iKeys.hasNext()) {
            String key = iKeys.next();
            Object v1 = existingMap.get(key);
            Object v2 = newMap.get(key);

            if (v1 != null && v2 != null)
                result |= !v1.equals(v2);
            else if(v1 != v2)
                result = true;
        }
        return result;
    }

    /**
     * Returns the _id of the first channel matching both title and link, or null when there is
     * none.
     */
    private static Long findChannelId(SQLiteDatabase db, String title, String link) {
        Long id = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? AND link=?", new String[] { title, link });

            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return id;
    }

    /**
     * URI codes: 1 channels, 2 channels/#, 7 channels/#/icon, 3 entries, 4 entries/#, 5
     * entrieslist/#.
     */
    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.mivorio.dev16141.app15410.provider.RSSFeed", "channels", 1);
        uriMatcher.addURI("com.mivorio.dev16141.app15410.provider.RSSFeed", "channels/#", 2);
        uriMatcher.addURI("com.mivorio.dev16141.app15410.provider.RSSFeed", "channels/#/icon", 7);
        uriMatcher.addURI("com.mivorio.dev16141.app15410.provider.RSSFeed", "entries", 3);
        uriMatcher.addURI("com.mivorio.dev16141.app15410.provider.RSSFeed", "entries/#", 4);
        uriMatcher.addURI("com.mivorio.dev16141.app15410.provider.RSSFeed", "entrieslist/#", 5);
        // Identity projection maps limit the columns a query may name for codes 1, 3 and 5; codes
        // 2 and 4 set no map.
        channelProjectionMap = new HashMap<String, String>();
        channelProjectionMap.put("_id", "_id");
        channelProjectionMap.put("title", "title");
        channelProjectionMap.put("last_update", "last_update");
        channelProjectionMap.put("link", "link");
        entryProjectionMap = new HashMap<String, String>();
        entryProjectionMap.put("_id", "_id");
        entryProjectionMap.put("channel_id", "channel_id");
        entryProjectionMap.put("title", "title");
        entryProjectionMap.put("description", "description");
        entryProjectionMap.put("summary", "summary");
        entryProjectionMap.put("content", "content");
        entryProjectionMap.put("guid", "guid");
        entryProjectionMap.put("link", "link");
        entryProjectionMap.put("pubdate", "pubdate");
        entryProjectionMap.put("updated", "updated");
        entryProjectionMap.put("author", "author");
        entryProjectionMap.put("thumb", "thumb");
        entryProjectionMap.put("has_been_read", "has_been_read");
        entryProjectionMap.put("last_update", "last_update");
        entryProjectionMap.put("media_link", "media_link");
        entryProjectionMap.put("_data", "_data");
    }

    /**
     * Single-row codes put the _id from the path ahead of the caller's selection, e.g. entries/7
     * with "has_been_read=1" becomes "_id=7 AND (has_been_read=1)". The URI is notified even when
     * no row was deleted.
     */
    @Override
    public final int doDelete(Uri uri, String selection, String[] selectionArgs){
        final SQLiteDatabase db = openHelper.getWritableDatabase();
        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "rssfeed_channel";
                break;
            case 2:
                selection = "_id=" + uri.getPathSegments().get(1) +
                        (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ')') : "");
                tableName = "rssfeed_channel";
                break;
            case 3:
                tableName = "rssfeed_entry";
                break;
            case 4:
                selection = "_id=" + uri.getPathSegments().get(1) +
                        (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ')') : "");
                tableName = "rssfeed_entry";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        final int affected = db.delete(tableName, selection, selectionArgs);
        notifyChange(uri);
        return affected;
    }

    /**
     * Same URI-to-table and selection rules as doDelete; observers of the URI are notified
     * whatever the affected count.
     */
    @Override
    public final int doUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs){
        final SQLiteDatabase db = openHelper.getWritableDatabase();
        String tableName;
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "rssfeed_channel";
                break;
            case 2:
                selection = "_id=" + uri.getPathSegments().get(1) +
                        (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ')') : "");
                tableName = "rssfeed_channel";
                break;
            case 3:
                tableName = "rssfeed_entry";
                break;
            case 4:
                selection = "_id=" + uri.getPathSegments().get(1) +
                        (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ')') : "");
                tableName = "rssfeed_entry";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        final int affected = db.update(tableName, values, selection, selectionArgs);
        notifyChange(uri);
        return affected;
    }

    /**
     * Code 5 lists a channel's entries, so it shares the entry directory type with code 3.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1: return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
            case 2: return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
            case 3: return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
            case 4: return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
            case 5: return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Only entries/# is accepted; ContentProvider.openFileHelper opens the file whose path is
     * stored in that row's _data column.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int uriCode = uriMatcher.match(uri);

        if (uriCode != 4) {
            throw new IllegalArgumentException("openFile only supported for entry id");
        }

        try {
            return openFileHelper(uri, mode);
        } catch (FileNotFoundException fnf) {
            throw new FileNotFoundException();
        }
    }

    /**
     * Item codes filter on the _id from the path and code 5 on channel_id, e.g. entrieslist/5 adds
     * "channel_id=5". Entry lists default to newest pubdate first.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        String defaultOrder = null;

        switch (uriMatcher.match(uri)) {
            case 1:
                sqLiteQueryBuilder.setTables("rssfeed_channel");
                sqLiteQueryBuilder.setProjectionMap(channelProjectionMap);
                break;
            case 2:
                sqLiteQueryBuilder.setTables("rssfeed_channel");
                sqLiteQueryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case 3:
                sqLiteQueryBuilder.setTables("rssfeed_entry");
                sqLiteQueryBuilder.setProjectionMap(entryProjectionMap);
                defaultOrder = "pubdate DESC";
                break;
            case 4:
                sqLiteQueryBuilder.setTables("rssfeed_entry");
                sqLiteQueryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case 5:
                sqLiteQueryBuilder.setTables("rssfeed_entry");
                sqLiteQueryBuilder.appendWhere("channel_id=" + uri.getPathSegments().get(1));
                sqLiteQueryBuilder.setProjectionMap(entryProjectionMap);
                defaultOrder = "pubdate DESC";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        // Channel and single-row queries have no default order, so a null or empty sortOrder
        // leaves their order to SQLite.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = defaultOrder;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor c = sqLiteQueryBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

}
