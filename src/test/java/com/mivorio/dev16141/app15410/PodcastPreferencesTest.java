/*
 * Tests the podcast preferences screen: its toolbar, the default play mode list, storing a chosen
 * mode, the up button, and the analytics opt-out checkbox. open starts the activity with an
 * explicit intent through its whole start-up. fragment finds the PreferenceFragment in
 * podcast_pref_content, and tapRow clicks the row whose preference key matches, then idles the
 * main looper so dialogs and change listeners run before the test checks anything.
 */
package com.mivorio.dev16141.app15410;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toolbar;

import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    /** Started as Podcast1107's preferences menu item starts it. */
    private static ActivityController<PodcastPreferences> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class);
        return Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
    }

    private static PreferenceFragment fragment(PodcastPreferences activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
    }

    /** Taps the preferences list's row as a user would. */
    private static void tapRow(PodcastPreferences activity, String key) {
        ListView list = fragment(activity).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches rows by preference key and clicks the child at the same position, which
            // relies on every row being laid out without scrolling.
            if (((android.preference.Preference) list.getItemAtPosition(i)).getKey().equals(key)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithToolbarAndPlayModeList() {
        PodcastPreferences activity = open().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
        assertTrue(toolbar.getNavigationIcon() != null);

        ListPreference mode = (ListPreference) fragment(activity).findPreference("DEFAULT_PLAY_MODE");
        // The entry values must be exactly the PlayerType names in declaration order, and with
        // nothing stored the summary reads "Stream".
        assertArrayEquals(Arrays.stream(PlayerType.values()).map(Enum::name).toArray(), mode.getEntryValues());
        assertEquals("Stream", mode.getSummary().toString());
    }

    @Test
    public void choosingAnEntryStoresItAndUpdatesTheSummary() {
        // STREAM before any choice; picking item 1 in the dialog must store DOWNLOAD_AND_PLAY and
        // change the summary to "Download and play".
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
        PodcastPreferences activity = open().get();
        tapRow(activity, "DEFAULT_PLAY_MODE");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download and play", fragment(activity).findPreference("DEFAULT_PLAY_MODE").getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void upClosesTheScreen() {
        PodcastPreferences activity = open().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's navigation button is its ImageButton child, and clicking it must finish
        // the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void analyticsCheckBoxOptsOutAndBackIn() {
        ActivityController<PodcastPreferences> controller = open();
        PodcastPreferences activity = controller.get();
        EasyTracker tracker = EasyTracker.getInstance(activity);

        // The first tap turns analytics off, so a stop and start records no hit; after the second
        // tap turns it on, a restart adds exactly one.
        tapRow(activity, "enable_analytics");
        assertFalse(Analytics.isAnalyticsPreferenceEnabled(activity));
        int hits = tracker.getHits().size();
        controller.stop().start();
        assertEquals(hits, tracker.getHits().size());

        tapRow(activity, "enable_analytics");
        assertTrue(((CheckBoxPreference) fragment(activity).findPreference("enable_analytics")).isChecked());
        controller.stop().start();
        assertEquals(hits + 1, tracker.getHits().size());
    }
}
