/*
 * Tests the radio screen under Robolectric with a real AudioService bound to the application and a
 * playlist manager intent service, both created once in setUp; runServices hands every started
 * intent to them until the queue is empty. By default the stations come from the screen's resource
 * arrays. saveStations instead writes a playlist file before opening: it holds a stream on a
 * loopback server, whose /7.html page the track-info dialog reads, and an asset that does not
 * exist. Tests cover playback from a tap, a failing stream, the control buttons and menu, the
 * blinking time while paused, the info dialog across recreation, sharing and refresh.
 */
package com.mivorio.dev16141.app15410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The single player instance: binds return its binder and runServices starts it directly, so
     * the screen and the assertions share its state.
     */
    private AudioService service;
    private Radio4977_PlaylistManager manager;
    private ActivityController<Radio4977> controller;
    private Radio4977 radio;
    private HttpServer server;
    /**
     * Body served at /7.html, encoded as ISO-8859-1; it must be set before startServer.
     */
    private String page;

    @Before
    public void setUp() {
        // Every source reports 600000 ms with no preparation delay, so streams prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // AsyncTasks run inline, so the work they start finishes inside the call that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.setupService(AudioService.class);
        manager = Robolectric.buildIntentService(Radio4977_PlaylistManager.class).create().get();
        // Any bind to AudioService, whatever its action, gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the radio from the dashboard, as the user does, and lets its services work. */
    private Radio4977 open() {
        Dashboard_000 dashboard = DashboardTest.startDashboard();
        // The dashboard lays out its cells in the order of the class array, so the radio's index
        // there picks the cell to tap.
        int index = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Radio4977.class.getName());
        ViewGroup grid = (ViewGroup) ((RecyclerView) dashboard.findViewById(R.id.recycler)).getChildAt(0);
        grid.getChildAt(index).performClick();
        // Built from the intent the dashboard started, so the screen gets the same extras as from
        // a real tap.
        controller = Robolectric.buildActivity(Radio4977.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        radio = controller.get();
        runServices();
        return radio;
    }

    /** Hands each intent the screen started to the real service, until none is left. */
    private void runServices() {
        // Idles before each check so that posted work which starts a service runs first; the loop
        // ends when nothing is left.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            // Intents for any other service are taken from the queue and dropped.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (Radio4977_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                manager.onHandleIntent(intent);
            }
        }
    }

    private View row(int position) {
        // Rows are children of the recycler's first child view.
        return ((ViewGroup) ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        radio.findViewById(id).performClick();
        runServices();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void contextMenu(int position, int title) {
        // Every entry with the title is clicked, not just the first, and a missing title is not an
        // error; services run afterwards.
        row(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(radio.getString(title))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        runServices();
    }

    /** Saves a playlist file of a loopback stream and a missing asset, for the screen to load. */
    private void saveStations(String streamUri) throws IOException {
        // The saved file has two items: a stream at the given URI, and an asset, missing.mp3,
        // which the test for a missing asset opens.
        AudioItem stream = new AudioItem(streamUri, "Loop FM", "On this machine", AudioItem.TrackType.STREAM);
        AudioItem asset = new AudioItem("missing.mp3", "Jingle", "Not bundled", AudioItem.TrackType.ASSET);
        // Written before open() so that the screen loads these two stations in place of the
        // resource arrays.
        new Playlist.PlaylistLoader(new Playlist("Radio4977/radio_playlist_0", "Radio4977/radio_playlist_0",
                new ArrayList<>(Arrays.asList(stream, asset)))).saveFile(app, "Radio4977_playlist.json");
    }

    private String startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("ISO-8859-1");
            // A known length, then closing the stream in the try, ends the response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Same host and port as /7.html; /stream has no handler and serves only as the station's
        // address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void openListsTheStationsExpandedFromTheArraysAndSavesThem() {
        open();
        String[] titles = app.getResources().getStringArray(R.array.Radio4977_track_titles);
        // One row per entry in the title array, in array order.
        assertEquals(titles.length, ((ViewGroup) ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(0)).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.track_list_title)).getText().toString());
        }
        // The expanded list is saved for later opens.
        assertTrue(app.getFileStreamPath("Radio4977_playlist.json").exists());
    }

    @Test
    public void tapPlaysTheStationWithANotificationThatOpensTheRadio() {
        open();
        row(1).performClick();
        runServices();

        assertTrue(service.isPlaying());
        assertEquals("Radio Two", text(R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        // Three seconds on the main looper clock show as 0:03 in m:ss.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("0:03", text(R.id.time_current));
        // The foreground notification's content intent reopens Radio4977 and marks it as coming
        // from the notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Radio4977.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aStreamThatFailsShowsTheError() {
        String uri = app.getResources().getStringArray(R.array.Radio4977_track_files)[2];
        // Preparing the third station's URI throws, so the player stays stopped and the title
        // shows the formatted error with the station name.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("refused"));
        open();
        row(2).performClick();
        runServices();

        assertFalse(service.isPlaying());
        assertEquals(radio.getString(R.string.audio_error_playing, "Radio Three"), text(R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsActOnThePlayer() {
        open();
        // Pause straight after open leaves the player paused and brings back the play button.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Radio Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Radio One", text(R.id.track_title));
        click(R.id.stop);
        assertTrue(service.isStopped());
        // Stop resets the elapsed time.
        assertEquals("0:00", text(R.id.time_current));

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        // The second repeat tap moves ONE_TRACK to ALL_TRACKS and shows a toast; the second
        // shuffle tap below turns shuffle off with its own toast.
        assertEquals(radio.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(radio.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // The menu items set a repeat or shuffle mode directly rather than cycling through them.
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        click(R.id.play);
        // Play, then the stop menu item, which takes effect only once the services run.
        shadowOf(radio).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void pauseBlinksTheTimeUntilTheScreenIsDestroyed() {
        open();
        click(R.id.pause);
        View time = radio.findViewById(R.id.time_current);
        // Half a second into the pause the time is hidden, the first step of the blink.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // Another half second after destroy leaves it hidden; had the blink continued, it would be
        // visible again.
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void trackInfoShowsTheStationStatusAndSurvivesRotation() throws IOException {
        // As the assertions below read it, 12 and 9 fill the listeners string, 128 fills the
        // bitrate, and the last field becomes the song line under the station title.
        page = "<html><body>12,1,40,100,9,128,Evening Show</body></html>";
        saveStations(startServer());
        open();

        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        TextView shoutcast = info.findViewById(R.id.shoutcast_text);
        assertTrue(shoutcast.getText().toString().contains(radio.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(shoutcast.getText().toString().contains(radio.getString(R.string.metadata_bitrate, 128)));
        // The title text is the station title, a blank line, then the song from the status page.
        assertEquals("Loop FM\n\nEvening Show", ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        // Recreation must keep the dialog flagged as showing, and the rebuilt dialog must have the
        // same content.
        radio = controller.recreate().get();
        runServices();
        // On a device the framework shows the saved dialog again; Robolectric's showDialog keeps
        // no managed dialogs, so the test shows it as the framework would.
        assertTrue(radio.showingTrackInfo);
        radio.showDialog(Radio4977.TRACK_INFO_DIALOG);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals("Loop FM\n\nEvening Show", ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
        // The description comes from the saved AudioItem.
        assertEquals("On this machine", ((TextView) restored.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoOfABadPageOrAMissingAssetShowsTitleAndDescriptionOnly() throws IOException {
        page = "<html><body>Not a status page</body></html>";
        saveStations(startServer());
        open();

        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        // A page without the expected fields hides the status text and shows the station title
        // alone.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Loop FM", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Robolectric's showDialog prepares a dialog only when it creates it.
        radio.removeDialog(Radio4977.TRACK_INFO_DIALOG);

        // Row 1 is the missing asset: its title and description come from its AudioItem, and the
        // artist view is hidden.
        contextMenu(1, R.string.audio_context_menu_track_info);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Jingle", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Not bundled", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void shareSendsTheStationAndWhatIsPlaying() {
        open();
        String[] files = app.getResources().getStringArray(R.array.Radio4977_track_files);
        contextMenu(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The row share puts the station title and its URL inside the listening_to string.
        assertEquals(radio.getString(R.string.listening_to, "Radio Three " + files[2]), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(radio).clickMenuItem(R.id.share);
        share = shadowOf(radio).getNextStartedActivity();
        // The toolbar share formats only the current station's title, Radio One, and appends the
        // URL after a space.
        assertEquals(radio.getString(R.string.listening_to, "Radio One") + " " + files[0], share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshSpinsUntilThePlaylistIsExpandedAgain() {
        open();
        shadowOf(radio).clickMenuItem(R.id.refresh);
        android.view.MenuItem refresh = ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Expanded while the playlist manager's intent is still queued.
        assertTrue(refresh.isActionViewExpanded());
        runServices();
        assertFalse(refresh.isActionViewExpanded());
        // Once the playlist has been expanded again, the first row is still Radio One.
        assertEquals("Radio One", ((TextView) row(0).findViewById(R.id.track_list_title)).getText().toString());
    }
}
