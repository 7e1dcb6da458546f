// Stand-in for the support library's CursorLoader (shrunk name d): the framework CursorLoader
// queries the provider off the main thread and reloads when the data changes.
package android.support.v4.content;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

public class d extends e<Cursor> {
    public d(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        super(new CursorLoader(context, uri, projection, selection, selectionArgs, null));
    }
}
