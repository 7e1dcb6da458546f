// Stand-in for the support library's MenuItemCompat (shrunk name g): hands on to the framework
// MenuItem's action view, which shows a refresh item's progress while it is expanded.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
