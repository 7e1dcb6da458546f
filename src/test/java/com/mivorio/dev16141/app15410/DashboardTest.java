/*
 * Tests the launcher dashboard and one listed screen under Robolectric: rows built from string
 * arrays, taps that open screens, up navigation, the email item, the share menu and the analytics
 * reports. startDashboard starts the activity with a launcher intent through its whole start-up.
 * items and tap find rows in the recycler view, and tap uses the class name's position in
 * activity_000_classes as the row index. Each test then reads what the activity started from its
 * shadow.
 */
package com.mivorio.dev16141.app15410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    static Dashboard_000 startDashboard() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume and makes the activity visible, so the recycler
        // has laid out its rows.
        return Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
    }

    static ViewGroup items(Dashboard_000 dashboard) {
        // The recycler's first child is a ViewGroup that holds the item views, so rows are its
        // children rather than the recycler's.
        return (ViewGroup) ((RecyclerView) dashboard.findViewById(R.id.recycler)).getChildAt(0);
    }

    static void tap(Dashboard_000 dashboard, String className) {
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        // The row index is the class name's index in activity_000_classes, so this relies on rows
        // following that array's order and all being laid out; an unknown name gives -1,
        // getChildAt returns null and the click throws.
        items(dashboard).getChildAt(Arrays.asList(classes).indexOf(className)).performClick();
    }

    @Test
    public void showsOneItemForEachTitle() {
        Dashboard_000 dashboard = startDashboard();
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);

        // One row per title, in the same order as the titles array.
        assertEquals(titles.length, items(dashboard).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = items(dashboard).getChildAt(i).findViewById(R.id.item_title);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void tappingAnItemOpensItsScreenWithSharedElements() {
        Dashboard_000 dashboard = startDashboard();

        tap(dashboard, Website9155.class.getName());

        // The screen is started for a result, with an options bundle that must not be null.
        ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(Website9155.class.getName(), started.intent.getComponent().getClassName());
        assertNotNull(started.options);
    }

    @Test
    public void upFromAListedScreenReturnsToTheDashboard() {
        // Built without an intent; the home item must start the dashboard and finish this screen.
        Website9155 screen = Robolectric.buildActivity(Website9155.class).setup().get();
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void positionPastTheEndOrNoPositionOpensNothing() {
        Dashboard_000 dashboard = startDashboard();
        int count = dashboard.getResources().getStringArray(R.array.activity_000_classes).length;

        // A position equal to the count is one past the last row, and NO_POSITION is -1; neither
        // may start an activity.
        dashboard.onItemClick(null, count, count, null);
        dashboard.onItemClick(null, RecyclerView.NO_POSITION, RecyclerView.NO_POSITION, null);

        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void emailItemComposesTheEmail() {
        Dashboard_000 dashboard = startDashboard();

        tap(dashboard, Email2866.class.getName());

        Intent email = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(dashboard.getString(R.string.Email2866_address), email.getData().getSchemeSpecificPart());
        assertEquals(dashboard.getString(R.string.Email2866_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(dashboard.getString(R.string.Email2866_text), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emailItemWithoutEmailAppTellsTheUser() {
        Dashboard_000 dashboard = startDashboard();
        // Makes startActivity fail when no activity resolves the intent, as on a device with no
        // email app, so the dashboard must show a toast instead.
        shadowOf(dashboard.getApplication()).checkActivities(true);

        tap(dashboard, Email2866.class.getName());

        assertEquals(dashboard.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rootDashboardShowsNoUp() {
        Dashboard_000 dashboard = startDashboard();

        assertEquals(0, dashboard.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void shareOpensTheChooser() {
        Dashboard_000 dashboard = startDashboard();

        assertTrue(shadowOf(dashboard).getOptionsMenu().findItem(R.id.share).isVisible());
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.share));

        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(dashboard.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps a text/plain send intent whose text includes the app name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(dashboard.getString(R.string.app_name)));
    }

    @Test
    public void startAndStopAreReportedToAnalytics() {
        EasyTracker tracker = EasyTracker.getInstance(RuntimeEnvironment.getApplication());
        // Cleared so that hit 0 comes from this activity's start: an "appview" hit named by the
        // canonical class name.
        tracker.getHits().clear();
        ActivityController<Dashboard_000> controller = Robolectric.buildActivity(Dashboard_000.class).setup();
        Map<String, String> hit = tracker.getHits().get(0);

        assertEquals("appview", hit.get("&t"));
        assertEquals(Dashboard_000.class.getCanonicalName(), hit.get("&cd"));
        int started = tracker.startedActivityCount;

        // Stopping the activity must lower the tracker's started-activity count by one.
        controller.stop();
        assertEquals(started - 1, tracker.startedActivityCount);
    }
}
