/*
 * onCreate gets the SQLiteOpenHelper from the subclass once and keeps it in openHelper for the do*
 * methods. insert, update and delete pass their arguments unchanged to doInsert, doUpdate and
 * doDelete. After writing, subclasses call notifyChange so that content observers of the URI
 * reload.
 */
package com.mivorio.dev16141.app15410;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Content provider over the SQLite database of getHelper: inserts, updates and deletes go to the
 * subclass's do* methods, which tell observers of their changes through notifyChange.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    protected SQLiteOpenHelper openHelper;

    public abstract SQLiteOpenHelper getHelper(Context context);

    public abstract Uri doInsert(Uri uri, ContentValues values);

    public abstract int doUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    public abstract int doDelete(Uri uri, String selection, String[] selectionArgs);

    /**
     * The system calls onCreate before any other provider method, so openHelper is already set
     * when a do* method runs; returning true reports a successful start.
     */
    @Override
    public boolean onCreate() {
        openHelper = getHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return doInsert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return doUpdate(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return doDelete(uri, selection, selectionArgs);
    }

    protected void notifyChange(Uri uri) {
        // A null observer means every observer registered for uri is notified.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
