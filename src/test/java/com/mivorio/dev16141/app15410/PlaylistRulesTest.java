/*
 * Tests the playlist's next and previous rules under each repeat and shuffle mode, the playlist
 * manager service's load outcomes, and the parsing of a comma-separated status page.
 * stations(count) builds a stream playlist with one item per index, titled "Station 0", "Station
 * 1" and so on. The load test drives onHandleIntent directly and reads the manager's local
 * broadcasts in the order they were sent.
 */
package com.mivorio.dev16141.app15410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Broadcast actions use a prefix with "Radio4977." in it, while extras use one without it;
     * both must match the service exactly.
     */
    private static final String PREFIX = "com.mivorio.dev16141.app15410.Radio4977.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev16141.app15410.PlaylistManager.extra.";

    private static Playlist stations(int count) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new AudioItem("http://station" + i + ".example/", "Station " + i, "", AudioItem.TrackType.STREAM));
        }
        return new Playlist("stations", "stations", items);
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = stations(3);
        // With the default modes, completing the last of 3 tracks ends at -1, a manual advance
        // from 2 wraps to 0, and previous from 0 wraps back to 2.
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.PlaylistTrigger.TRACK_COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.PlaylistTrigger.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS makes completion at 2 wrap to 0; ONE_TRACK keeps index 0 on completion, yet a
        // manual advance still moves on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.PlaylistTrigger.TRACK_COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.PlaylistTrigger.TRACK_COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.PlaylistTrigger.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With only 3 items, 20 shuffled advances must each stay in range and never land on the
        // current index.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.advance(Playlist.PlaylistTrigger.MANUAL);
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }

    @Test
    public void loadTakesAFileUnderADayOldAndReportsWhyNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Radio4977_PlaylistManager manager = Robolectric.buildIntentService(Radio4977_PlaylistManager.class).create().get();
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        Intent load = new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "stations.json");

        // Three loads in turn: no file gives NOT_FOUND, a file backdated 2 × 86400000 ms, two
        // days, gives STALE, and one 60 s old loads; the broadcasts are delivered only at the idle
        // below, in call order.
        manager.onHandleIntent(load);
        new Playlist.PlaylistLoader(stations(2)).saveFile(app, "stations.json");
        app.getFileStreamPath("stations.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        manager.onHandleIntent(load);
        app.getFileStreamPath("stations.json").setLastModified(System.currentTimeMillis() - 60000);
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", received.get(2).getAction());
        assertEquals(2, Radio4977_PlaylistManager.getLoadedPlaylist().size());
        assertEquals("Station 1", Radio4977_PlaylistManager.getLoadedPlaylist().getItem(1).title);
        assertFalse(Radio4977_PlaylistManager.isLoading(app));
    }

    @Test
    public void aStatusPageIsReadAndAnyOtherPageIsNot() {
        // The body holds comma-separated fields: the first is the current listener count 3 and the
        // sixth the bitrate 96, and the station name is everything after, commas included.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,7,50,2,96,Late, live</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(96, info.bitrate);
        assertEquals("Late, live", info.getStationName());
        // A page without the expected fields, or text where a numeric field is not a number,
        // parses to null.
        assertEquals(null, ShoutcastInfo.parse("<html><body>404 Not Found</body></html>"));
        assertEquals(null, ShoutcastInfo.parse("1,1,x,50,2,96"));
    }
}
