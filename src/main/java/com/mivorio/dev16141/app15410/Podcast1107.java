/*
 * Shows a podcast playlist in a RecyclerView and controls playback through a bound AudioService
 * and track downloads through a bound AudioCacheService. onCreate either builds the playlist
 * directly from resource arrays or asks Podcast1107_PlaylistManager to load it.
 * PlaylistManagerReceiver then installs the loaded or expanded playlist, syncs it into the audio
 * service and rebinds the adapter. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so the two callbacks must stay
 * paired. Context menu choices carry the action in the group id and the track position in the item
 * id. Ringtone choices keep pendingGroup and pendingItemId alive across the permission dialogs,
 * the settings screen and the permission callbacks.
 */
package com.mivorio.dev16141.app15410;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons and serves as the item-click
 * and context-menu callback for PlaylistAdapter, which receives this instance three times when it
 * is constructed in bindPlaylistToAdapter.
 */
@SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
public class Podcast1107
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuBuilder,
        PlaylistAdapter.OnTrackChosenListener,
        PlaylistAdapter.OnTrackLongPressListener {


    // -1 means the channel index has not been resolved yet; onCreate fills it from ThemeResolver,
    // and the share paths use it to look up the channel title as fallback text.
    int themeIndex = -1;

    // Wraps the PLAY intent in a service PendingIntent; with flags 0 the platform returns an
    // existing PendingIntent for an equal intent and request code, so callers pass a fresh code
    // from RequestCodeGenerator to keep each one distinct.
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, track, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    // Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
    // playlist id when a playlist exists, the manager's action prefix and the title only when it
    // is non-empty, plus a nested PendingIntent that asks the playlist manager to load
    // Podcast1107_playlist.json.
    private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("com.mivorio.dev16141.app15410.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.TRACK_INDEX", track);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev16141.app15410.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev16141.app15410.extra.PLAYLIST_MANAGER_PREFIX", Podcast1107_PlaylistManager.getActionPrefix());
        if (title != null && title.length() > 0) {
            intent.putExtra("com.mivorio.dev16141.app15410.extra.TITLE", title);
        }
        // The nested load intent gets its own request code, so it is not matched against the outer
        // play PendingIntent or an earlier load PendingIntent.
        Intent loadIntent = Podcast1107_PlaylistManager.createLoadIntent(context, "Podcast1107_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context, RequestCodeGenerator.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev16141.app15410.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    // Shared by every instance of this activity; isParentReachable asks it with the "material"
    // key.
    private static MivorioActivity.ActivityParentChecker parentChecker =
            new MivorioActivity.ActivityParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // pendingGroup and pendingItemId carry a ringtone choice (group 1 ringtone, 2 notification, 3
    // alarm, plus the track position) across permission dialogs, the write-settings screen and the
    // permission callback; -1 in either means nothing is pending, and every outcome resets both to
    // -1.
    private int pendingGroup = -1;
    private int pendingItemId = -1;

    // Overwritten in onStart from PodcastPreferences, so this initial STREAM value only lasts
    // until the first onStart.
    private PlayerType playerType = PlayerType.STREAM;

    // One Toast is kept and reused by setRepeatMode, so quick repeated taps replace the text of
    // the showing toast instead of queueing several toasts.
    private Toast toast = null;

    private int sentinelA = -536870913;
    private Playlist playlist;

    private int sentinelB = -536870913;

    // audioBinding turns true as soon as bindService is called and audioBound turns true in
    // onServiceConnected; onStart binds only when both are false, which stops a second bind while
    // the first connection is still pending.
    private boolean audioBound = false;
    private boolean audioBinding = false;
    // Null until the audio connection delivers the service; most handlers check it and do nothing,
    // or fall back to a local action, while it is null.
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSession cacheSource;
    // cacheBound, cacheBinding and audioCacheService follow the same binding pattern as the audio
    // service; onStop clears all three, and the download, delete and rewind handlers start
    // AudioCacheService with an intent whenever the reference is null.
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Each flag gates one context-menu group in onContextItemSelected: ringtone for group 1,
    // notification for group 2 and alarm for group 3.
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // shareEnabled gates the per-track share entry (group 4) both when the menu is built and when
    // it is selected; showShareAction decides whether the toolbar share action is pinned or
    // removed.
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    // True when the resource arrays mark the playlist as expandable; such playlists are loaded and
    // expanded through Podcast1107_PlaylistManager, saved in onStop and kept across recreation in
    // the bundle.
    private boolean playlistExpandable;

    // refreshMenuItem is set only when the options menu keeps the refresh action;
    // startProgressWhenReady records a progress request that arrived before the menu existed, and
    // onCreateOptionsMenu replays it.
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Set when the platform asks for a non-configuration instance, which happens during a
    // configuration-change recreation, and cleared again in every onPause.
    private boolean retainedInstance;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast1107_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Maps a RingtoneManager type to its localized label for toasts; for example TYPE_ALARM gives
    // R.string.alarm_sound. Any other value throws IllegalArgumentException, so callers must pass
    // one of the three constants.
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }

    @SuppressWarnings("ConstantConditions")
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio: on a device that reports
                    // PHONE_TYPE_NONE, TYPE_NOTIFICATION still reaches the service while
                    // TYPE_RINGTONE shows unable_to_set_ringtone_on_wifi.
                    if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev16141.app15410.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev16141.app15410.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev16141.app15410.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    // Marks the index as current in the local playlist, reads the item from the adapter, and only
    // when both the item and the service exist hands the playlist to the service and sends PLAY
    // for that index; without an adapter or service, only the current index changes.
    private void playTrackAt(int arrayIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(arrayIndex);
        }
        //
        // Get the details of the chosen item
        //
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(arrayIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCachingEnabled(true);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev16141.app15410.extra.TRACK_INDEX", arrayIndex);
            // Resumes where the cache recorded the last position: any progress of 0 or more is
            // sent as SEEK_TO, so a stored 0 still seeks to 0, while a negative value leaves the
            // seek out.
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    startIntent.putExtra("com.mivorio.dev16141.app15410.extra.SEEK_TO", progress);
                }
            }
            startService(startIntent);
            // Dropping the cached view makes the next setTrackTitle look the title view up again.
            trackTitleView = null;
            // Binds with the same PLAY intent when no binding exists; setting audioBinding first
            // keeps onStart from binding a second time while this connection is pending.
            if (!audioBound) {
                audioBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the bottom banner after the base class's delayed-ad handling.
        super.onDelayedAdLoad();
        LinearLayout bottomBanner = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, bottomBanner);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast1107_activity_title);

        recyclerView = findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes do not alter its own size, so item updates skip
        // a full relayout of the list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The index is resolved only once per instance; a value already set is kept.
        if (themeIndex == -1) {
            themeIndex = ThemeResolver.getChannelIndex(this);
        }
        boolean showingTrackInfo = false;
        boolean requestPending = false;
        // requestPending becomes true when a track-info lookup was in flight at save time, since
        // trackInfoItem is only saved while a lookup is pending; later it forces a fresh playlist
        // load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            requestPending = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Reapplies the last status line so the title view shows the same text after
            // recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        //
        // Get info from the intent
        //
        // A recreated screen does not read the auto-play track again, so it does not restart it.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        // The flag is cleared here; bindPlaylistToAdapter and onServiceConnected read it when
        // deciding what to auto-play.
        playFirstPending = false;

        // While the manager is already loading, no second LOAD is started; the activity waits for
        // its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast and only shows refresh progress when
        // an expansion is running.
        if (Podcast1107_PlaylistManager.isLoading(this)) {
            //
            // The playlist is presently being loaded
            //
            if (savedInstanceState == null) {
                // The expandable flags are computed only on first creation; after recreation the
                // values restored from the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast1107_track_types, R.array.Podcast1107_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast1107_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            boolean changed = false;
            // With no load running, an expandable playlist is requested from the manager and
            // arrives by broadcast, while a fixed playlist is built here from four resource arrays
            // and bound to the adapter at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast1107_track_types, R.array.Podcast1107_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean showingPopup = showingTrackInfo || requestPending;
                // The max age is 0 when a track-info popup is showing or pending, otherwise
                // 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day.
                long maxAge = showingPopup ? 0 : 86400000L;
                Intent loadIntent = new Intent(
                        "com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.action.LOAD", null,
                        this, Podcast1107_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.FILENAME", "Podcast1107_playlist.json");
                loadIntent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // The fallback builder gets its name, the resource arrays, a MANUAL source, repeat
                // OFF and the episode activity class before build() creates the playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast1107/podcast_playlist_6";
                builder = builder.loadFromResources(this, R.array.Podcast1107_track_files, R.array.Podcast1107_track_titles, R.array.Podcast1107_track_descriptions, R.array.Podcast1107_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                // On a fresh instance both playlist and audioService are still null here, so
                // currentShuffleMode returns SEQUENTIAL.
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClass = "com.mivorio.dev16141.app15410.Podcast1107_Episode";
                this.playlist = builder.build();
                changed = true;
            }
            if (changed) {
                bindPlaylistToAdapter();
            }
        }

        //
        // Configure volume
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bottomBanner = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, bottomBanner);

        // Records the display rotation; it stays -1 if no default display is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    // autoPlayTrack holds a track index waiting for both a playlist and a bound service; whichever
    // of bindPlaylistToAdapter or onServiceConnected runs with both ready uses it and resets it to
    // -1.
    int autoPlayTrack = -1;
    boolean playFirstPending;

    // These keys are shared between onSaveInstanceState and onCreate, and the first two are also
    // read as intent extras, so a renamed key stops the saved value from being restored.
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play starts at the playlist's current index, or at 0 when there is no
                        // playlist.
                        int startTrackPos = playlist != null ? playlist.getCurrentIndex() : 0;
                        startIntent.putExtra("com.mivorio.dev16141.app15410.extra.TRACK_INDEX", startTrackPos);

                        startIntent.putExtra("com.mivorio.dev16141.app15410.extra.PLAYER_TYPE", 2);
                        startService(startIntent);
                        Analytics.trackEvent("Podcast", "Play", "Podcast1107");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isCurrentPlaylistActive()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistActive()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode curShuffleMode = currentShuffleMode();
                    String message;
                    if (curShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                    }
                // Each tap moves repeat one step through OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF with a toast; with no playlist the mode counts as OFF, so the first tap
                // selects ONE_TRACK.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                    }
            }
        }
    }

    // Seeds the manager with a playlist shell built without loadFromResources, then starts EXPAND
    // with the four resource array ids and the JSON file name, asking for a save afterwards;
    // refresh progress runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast1107_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast1107/podcast_playlist_6";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClass = "com.mivorio.dev16141.app15410.Podcast1107_Episode";
        Podcast1107_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast1107_track_files);
        expandIntent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast1107_track_titles);
        expandIntent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast1107_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast1107_track_types);
        expandIntent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.FILENAME", "Podcast1107_playlist.json");
        expandIntent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    // Creates the adapter on first use, or swaps the playlist and cache session into the existing
    // one, then restores the saved scroll position and handles any pending auto-play. Auto-play
    // starts when the service is stopped, and when it is paused only if the service holds a
    // different playlist; a playing service is left alone.
    private void bindPlaylistToAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, audioCacheService));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSession(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        // Returning before autoPlayTrack is cleared keeps the request alive, so onServiceConnected
        // can honor it once the service arrives.
        if (playlist == null || audioService == null) return;
        // For example, with autoPlayTrack 3 and the service paused on this same playlist, nothing
        // restarts and autoPlayTrack still becomes -1, so the request is dropped rather than
        // retried.
        if (autoPlayTrack >= 0) {
            boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrackAt(autoPlayTrack);
            } else if (audioService.isPaused()) {
                if (!alreadyPlaying) {
                    playTrackAt(autoPlayTrack);
                }
            }
            autoPlayTrack = -1;
        } else if (playFirstPending) {
            boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrackAt(0);
            } else if (audioService.isPaused()) {
                if (!alreadyPlaying) {
                    playTrackAt(0);
                }
            }

        }
        playFirstPending = false;
    }

    // Shuffle mode is taken from the local playlist first, then from the service, and is
    // SEQUENTIAL when neither exists.
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    // Scrolls to the list index stored by saveScrollPosition in this activity's private
    // preferences, or to 0 when none was stored.
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

        }
    }

    // Stores the first fully visible row, or 0 when no row is fully visible, together with the
    // playback state name and current track; commit writes synchronously, so the value is on disk
    // before a refresh rebinds the list.
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int bodyTextColorVariant) {
        // -1 means no swatch color was found, so the previous value is kept.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    private int toolbarSwatch;

    // True only when the service is connected, a playlist exists and the service holds this same
    // playlist; prev, next and AudioServiceReceiver all depend on this test.
    private boolean isCurrentPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Before API 23 the write-settings permission is granted at install, so true is returned; from
    // API 23 the user must allow it, which Settings.System.canWrite reports.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
    // returns false.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @SuppressWarnings("RedundantIfStatement")
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent startIntent = null;
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // The three repeat entries only act when a playlist exists and pass no message, so no
            // toast is shown from the menu.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                break;
            case R.id.shuffle_mode_off: {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;
            // Opens the episode screen at the current index only when the service is playing this
            // playlist; otherwise it shows no_current_track and still marks the item as handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (active && index != -1) {
                        startIntent = new Intent(this, Podcast1107_Episode.class);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startIntent.putExtra("TRACK_INDEX", index);
                        // The episode screen reads the playlist from the manager's static slot, so
                        // it is set before the activity starts.
                        Podcast1107_PlaylistManager.setCurrentPlaylist(playlist);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                startIntent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            // Share text is taken from the service's now-playing text plus the current item's URI;
            // when the service has no current track it is described from the playlist's current
            // item; when the result is still empty, the channel title is used. For example,
            // now-playing text T and URI U give listening_to(T) + " " + U.
            case R.id.share: {
                String allInfo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        // The placeholder no_track text is not shared as if it were a track name.
                        if (!currentTrack.equals(noTrack)) {
                            allInfo = getString(R.string.listening_to, currentTrack);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (allInfo.length() > 0) {
                            allInfo += " ";
                        }
                        allInfo += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        allInfo = describeTrack(currentTrack);
                    }
                }
                if (allInfo.length() == 0) {
                    allInfo = getString(R.string.listening_to, ThemeResolver.getChannelTitle(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, allInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Remember our top position
                saveScrollPosition();
                expandPlaylist();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast1107");
                Analytics.trackLegacyEvent("Podcast", "Refresh", null);
                handled = true;
                break;
        }
        if (startIntent != null) {
            startActivity(startIntent);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE in
    // a shared preferences file, and then shows the message through the reused toast; a null or
    // empty message, as the menu passes, shows nothing.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev16141.app15410.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    // Produces listening_to applied to "title (album, artist, date) uri", leaving out empty parts.
    // Title A with album B only gives "A (B) U"; title A alone gives "A U"; no title gives only
    // the URI; a null item gives listening_to of an empty string.
    private String describeTrack(AudioItem item) {
        String audioInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    audioInfo = title + " (";
                    if (hasAlbum) {
                        audioInfo = audioInfo + album;
                        if (hasArtist) {
                            audioInfo = audioInfo + ", " + artist;
                        }
                        if (hasYear) {
                            // The year string goes through DateParser and is rendered as an
                            // abbreviated date in the device's locale.
                            Date releaseDate = DateParser.parse(year);
                            audioInfo = audioInfo + ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasArtist) {
                            audioInfo = audioInfo + artist;
                            if (hasYear) {
                                Date releaseDate = DateParser.parse(year);
                                audioInfo = audioInfo + ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            // Has year
                            Date releaseDate = DateParser.parse(year);
                            audioInfo = audioInfo + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    audioInfo = audioInfo + ")";
                } else {
                    audioInfo = title;
                }
                if (audioInfo.length() > 0) {
                    audioInfo = audioInfo + " ";
                }
                audioInfo = audioInfo + item.uri;
            } else {
                String filepath = item.uri;
                if (filepath != null && filepath.length() > 0) {
                    audioInfo = item.uri;
                }
            }
        }
        audioInfo = getString(R.string.listening_to, audioInfo);
        return audioInfo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingGroup != -1 && pendingItemId != -1) {
                        setRingtoneWithPermission(pendingGroup, pendingItemId);
                    }
                } else {
                    pendingGroup = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm use a two-step permission flow: write-settings
            // first through a system screen, then storage permission in setRingtoneWithPermission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares a description of the chosen track instead of the currently playing one.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            String fileInfo = describeTrack(currentItem);
                            if (fileInfo.length() == 0) {
                                fileInfo = getString(R.string.listening_to, ThemeResolver.getChannelTitle(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, fileInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the item and shows the wait dialog; onPrepareDialog for that dialog starts
            // the actual lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                break;
                }
            // Download-and-play applies only to cacheable, non-live items; the play PendingIntent
            // is handed to the cache service as the autoplay action, by start intent when the
            // service is not bound or by a direct call when it is.
            case 11: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        if (currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            int requestCode = RequestCodeGenerator.next();
                            PendingIntent autoPlayIntent = buildPlayPendingIntent(
                                    this, playlist, itemId, currentItem.title, requestCode);
                            if (autoPlayIntent != null) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev16141.app15410.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev16141.app15410.extra.FROM_URI", currentItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev16141.app15410.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev16141.app15410.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.downloadFile(currentItem.uri, false, true, autoPlayIntent);
                                }
                                Analytics.trackEvent("Podcast", "Play", "Podcast1107");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                }
            // Plain download without autoplay, using the same bound or unbound routes as
            // download-and-play.
            case 12: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        if (currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent startIntent = new Intent("com.mivorio.dev16141.app15410.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev16141.app15410.extra.FROM_URI", currentItem.uri);
                                startIntent.putExtra("com.mivorio.dev16141.app15410.extra.AUTOPLAY", false);
                                startService(startIntent);
                            } else {
                                audioCacheService.download(currentItem.uri, false);
                            }
                        }
                    }
                }
                break;
                }
            // Cancelling a download needs the bound cache service; when it is not bound nothing
            // happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
                }
            // Stream and play both go through playTrackAt, which adds the cached resume position
            // when one is stored.
            case 14:
            case 15:
                playTrackAt(itemId);
                Analytics.trackEvent("Podcast", "Play", "Podcast1107");
                break;
            case 16: {
                // Pause
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setCachingEnabled(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
                }
            case 17: {
                // Stop
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setCachingEnabled(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
                }
            // For the active current track the service seeks to 0 and the cached progress is
            // reset; for any other track only the cached progress is reset, which needs the bound
            // cache service; the list is redrawn when either happened.
            case 18: {
                // Rewind
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (active && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setCachingEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                }
            // Removes the cached copy, through the bound service or, when it is not bound, through
            // a DELETE start intent.
            case 19: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        if (audioCacheService == null) {
                            Intent startIntent = new Intent("com.mivorio.dev16141.app15410.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev16141.app15410.extra.FROM_URI", currentItem.uri);
                            startService(startIntent);
                        } else {
                            audioCacheService.deleteFromCache(currentItem.uri);
                        }
                    }
                }
                break;
                }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // -1 until onCreate reads the display rotation.
    private int displayRotation = -1;

    // Expanding the refresh action view shows its progress; if the menu item does not exist yet
    // the request is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Clearing the flag also drops any progress request that was waiting for the menu.
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;

        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                );
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                );
                dialog = builder.create();
                break;
            case DIALOG_TRACK_INFO_WAIT:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_TRACK_INFO_WAIT);
                            }
                        }
                    }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    // These ids share the id space of the base class's onCreateDialog, where ids not handled here
    // are sent.
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    // The trackInfo strings and scroll offset are the text the info dialog shows; they are saved
    // in the bundle so a recreated activity can show the same dialog again.
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // showingTrackInfo tells onPrepareDialog to fill the info view; trackInfoItem is non-null only
    // while a lookup is pending, and trackInfoTask is that lookup.
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    // URI of the last live stream whose remote lookup failed, cleared on success; volatile makes
    // writes from the lookup callbacks visible to other threads.
    volatile String lastBadHtml;

    // True for any non-null value other than the last failure. For example, after a failure for U,
    // isNewBadHtml(U) is false, so asking again for U shows generic info without another network
    // lookup.
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new description has been laid out;
                    // before layout the content has no height to scroll into. trackInfoScrollY is
                    // 0 for new info and the saved offset after recreation.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                        );
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_WAIT) {
            // Live streams use a remote lookup unless the same URI failed last time; asset files
            // are read through an AssetInfoTask on their file descriptor; other files go to
            // ShoutcastInfoTask. Every path ends in showTrackInfo.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        RemoteTrackInfoTask.PlayerListener resultListener =
                                new RemoteTrackInfoTask.PlayerListener() {
                                    @Override
                                    public void onItemReady(ShoutcastInfo info) {
                                        showTrackInfo(item, info);
                                        lastBadHtml = null;
                                    }

                                    // On failure the item is still shown with its own title and
                                    // description, and its URI is recorded so the next request
                                    // skips the network.
                                    @Override
                                    public void onError(String streamUri, int code) {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                        lastBadHtml = item.uri;
                                    }
                                };
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(resultListener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.uri);
                    } else {
                        // Show generic info
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // The callback for asset and file lookups shows the item's own title and
                    // description through ShoutcastInfo.empty().
                    MetadataListener listener =
                            new MetadataListener() {
                                @Override
                                public void onMetadataLoaded(MediaMetadata data) {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filepath = item.uri;
                            String rootFolder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set:
                            // folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3", while a null
                            // or empty folder opens the URI as it is.
                            if (rootFolder != null && !"".equals(rootFolder)) {
                                filepath = rootFolder + "/" + filepath;
                            }
                            assetInfoTask.execute(getAssets().openFd(filepath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(Podcast1107.this, R.string.error_getting_cached_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, an error toast is posted and the failure is logged to
                // analytics.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Podcast1107.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                    );
                }
                Analytics.trackLegacyEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    // Clears the lookup state at once, then on the main thread removes the wait dialog, fills the
    // info fields, resets the scroll and sets showingTrackInfo before showDialog, so that
    // onPrepareDialog fills the view.
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_WAIT);

                            String lineSep = System.getProperty("line.separator");
                            // An info object that is null or the ShoutcastInfo.empty() result shows
                            // only the item's title and description, with all other sections
                            // cleared.
                            if (info == null || info == ShoutcastInfo.empty()) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.description;
                            } else {
                                // A non-empty station name is added after two line separators:
                                // title T and station S give "T", a blank line, then "S".
                                trackInfoTitle = info.getStationName().length() > 0
                                        ? item.title + lineSep + lineSep + info.getStationName()
                                        : item.title;
                                StringBuilder shoutcastBuilder = new StringBuilder();
                                        // The shoutcast section has five lines: online or offline
                                        // (online when the field is non-zero), current and unique
                                        // listeners, peak listeners, maximum listeners and
                                        // bitrate.
                                        shoutcastBuilder.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                                        shoutcastBuilder.append(lineSep);
                                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                                        shoutcastBuilder.append(lineSep);
                                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                                        shoutcastBuilder.append(lineSep);
                                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                                        shoutcastBuilder.append(lineSep);
                                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
                                trackInfoShoutcast = shoutcastBuilder.toString();
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.description;
                            }

                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            // This runs on the handler, after onError has stored the failed path
                            // in lastBadHtml, so a failed live-stream lookup is logged as "Invalid
                            // 7.html". Success clears lastBadHtml, so it is logged as "Valid
                            // 7.html".
                            Analytics.trackLegacyEvent("Podcast", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                        }
                    }
            );
        }
    }

    // Created with the activity on the main thread, so its runnables run on the UI thread even
    // when posted from lookup callbacks.
    private final Handler handler = new Handler();

    private boolean blinkVisible = false;

    // Copies the service position to the seek bar and the time text, showing 0:00 for -1, and
    // reposts itself every 1000 ms only while the service is playing; the loop ends after a pause
    // or stop, or when onStop nulls seekBar.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.formatTime(position);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Looks up the time view once and keeps it; when the layout has no such view the text is
    // silently skipped.
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    // Toggles the visibility of the current time on each tick.
    private BlinkTimer uiTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Acts only after the time view has been looked up; each tick applies the current flag
            // and then flips it, so successive ticks give INVISIBLE, VISIBLE, INVISIBLE starting
            // from false.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // seekBar, currentTimeView and trackTitleView are cached view lookups cleared in onStop or
    // playTrackAt; statusText is the last title text, kept in the bundle.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;

    // Takes the service from the binder, gives it this playlist when it has none or an empty one,
    // or adopts the service's own instance when it holds the same playlist; then syncs cache
    // statuses, runs any pending auto-play and refreshes the menu.
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCachingEnabled(true);
                } else {
                    // The service already has a playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object means the list and the service share one
                        // current index and playback state.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setCachingEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Auto-play here starts unconditionally, unlike bindPlaylistToAdapter, which
                // checks whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Re-runs onPrepareOptionsMenu so goto_current_track reflects the newly connected
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; the service reference and audioBinding are
            // reset in onStop and onDestroy.
            audioBound = false;
        }
    };


    // On connect the cache service switches to audio_cache.dat, loads and merges
    // Podcast1107_cache.dat, enables caching when the service is playing this playlist, and gives
    // the adapter the cache session before a status sync; on disconnect the adapter loses the
    // session.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast1107_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCachingEnabled(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSession(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSession((CacheSession) null);
            }
        }
    };

    // Request code for the write-settings screen; it is distinct from the storage-permission
    // request codes 1 to 3, which are the ringtone group numbers.
    private static final int WRITE_SETTINGS_REQUEST_CODE =  50;

    // Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED redraws
    // the list, POSITION_CHANGED moves the seek bar and time text, and NOW_PLAYING_TEXT_CHANGED or
    // an ERROR with a message replace the title line.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev16141.app15410.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev16141.app15410.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int offset = intent.getIntExtra("com.mivorio.dev16141.app15410.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(offset);
                    setCurrentTimeText(TimeFormatter.formatTime(offset));
                }
            } else if ("com.mivorio.dev16141.app15410.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                setTrackTitle(intent.getStringExtra("com.mivorio.dev16141.app15410.extra.NOW_PLAYING_TEXT"));
            } else if ("com.mivorio.dev16141.app15410.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev16141.app15410.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // The text is stored in statusText even when the view is missing, so it survives recreation
    // through the bundle and is reapplied in onCreate.
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    // STATUS_CHANGE redraws the list; DELETED shows a toast only when the URI belongs to this
    // playlist; LOADED resyncs and redraws only for the two cache files this screen uses; ERROR
    // shows any non-empty message.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev16141.app15410.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev16141.app15410.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev16141.app15410.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.mivorio.dev16141.app15410.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int index = -1;
                    if (playlist != null && (index = playlist.indexOf(fromUri)) != -1) {
                        Toast.makeText(Podcast1107.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev16141.app15410.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.FILENAME");
                // Only the shared cache file and this screen's own cache file count; LOADED
                // broadcasts for other file names are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast1107_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev16141.app15410.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev16141.app15410.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast1107.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Leaves the service alone when it holds a playlist that is neither this screen's current
        // one nor the same as the new one, so a playlist started elsewhere keeps playing;
        // otherwise the current index is carried over and the playback state copied before the new
        // playlist is installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDefault();
                // Both callers assign the new playlist to the field first, so this test compares
                // the service's playlist with the new one.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept as a number when its item is still the
                    // service's current item; otherwise the current item is searched in the new
                    // playlist by item and then by URI. For example, index -1 with the current
                    // item at position 6 of the new list gives 6.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    AudioItem item = null;
                    boolean choose = serviceIndex == -1;
                    if (!choose) {
                        item = servicePlaylist.getItem(serviceIndex);
                        if (!AudioItem.isSameTrack(item, audioService.getCurrentItem())) {
                            choose = true;
                        }
                    }
                    if (choose) {
                        item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = newPlaylist.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    // LOADED and EXPANDED install the manager's current playlist, sync it into the service, rebind
    // the adapter and refresh the menu; LOADED also saves it, NOT_LOADED starts an expansion, and
    // EXPANDED or ERROR_EXPANDING stop the refresh progress.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistActive = false;
                // playlistActive is measured against the old playlist before it is replaced; a
                // service with no playlist counts as active, so it receives the new one.
                playlistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getAudioServiceRepeatMode();
                // The shuffle mode is read before the field is replaced, so the new playlist
                // inherits the old playlist's setting.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Podcast1107_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistToAdapter();
                    savePlaylist();
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Make sure it gets expanded
                expandPlaylist();
            } else if ("com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistActive = false;
                playlistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getAudioServiceRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Podcast1107_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistToAdapter();
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant,
                    // because valueOf throws IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Returns OFF, so every playlist installed by PlaylistManagerReceiver starts with repeat off.
    private Playlist.RepeatMode getAudioServiceRepeatMode() {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    // The SAVE intent carries only the file name, so the playlist is placed in the manager's
    // static slot before the service starts.
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.action.SAVE", null,
                this, Podcast1107_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.FILENAME", "Podcast1107_playlist.json");
        Podcast1107_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev16141.app15410.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev16141.app15410.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Works off the main thread, visiting each playlist track once. Cache entries marked available
    // whose file is gone, or all of them when auto-cache is off, become unavailable. DOWNLOADED
    // entries become available or reset to NONE depending on the file, queued tracks are
    // downloaded when auto-download is on, and stale PLAYING or STREAMING entries become STOPPED.
    // The service's current track is set to STREAMING, PLAYING or PAUSED. The result reports
    // whether anything changed.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            // Read once, because onStop sets the field to null while this runs.
            AudioCacheService audioCacheService = Podcast1107.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean serviceAvailable = audioService != null;
                boolean playlistActive = false;
                boolean trackPlaying = false;
                // Without a service, playlistActive stays false, so the current-track block at the
                // end never runs despite these defaults.
                boolean trackStreaming = true;
                boolean trackPaused = true;
                boolean autoCache = AudioCacheSettingsHolder.isCacheEnabled();
                boolean autoDownload = AudioCacheSettingsHolder.isAutoDownloadEnabled();
                if (serviceAvailable) {
                    playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackPlaying = playlistActive && audioService.isPlaying();
                    trackStreaming = trackPlaying && audioService.isStreaming();
                    trackPaused = playlistActive && audioService.isPaused();
                }
                // When this playlist is not active, items are matched against an empty placeholder
                // item instead of the service's track.
                AudioItem currentTrack = AudioItem.empty();
                if (playlistActive) {
                    currentTrack = audioService.getCurrentItem();
                }

                int count = playlist.size();
                for (int index = 0; index < count; ++index) {
                    // onStop cancels the task, and the check on each iteration stops the loop at
                    // the next track.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String filePath = item.uri;
                        boolean trackIsCurrent = item.matches(currentTrack);
                        if (audioCacheService.containsEntry(filePath)) {
                            CacheItem cacheSourceItem = audioCacheService.getCacheItem(filePath);
                            if (cacheSourceItem.available) {
                                // Verify that it really is available
                                boolean is_available = false;
                                // With auto-cache off, is_available stays false, so every entry
                                // marked available is marked unavailable even if its file exists.
                                if (autoCache && audioCacheService != null &&
                                        cacheSourceItem.localFile != null && cacheSourceItem.localFile.length() > 0) {
                                    is_available =
                                            new File(audioCacheService.getLocalPath(filePath)).exists();
                                }
                                if (!is_available) {
                                    // Not really available. Change the cache item.
                                    audioCacheService.setAvailable(filePath, false);
                                    changed = true;
                                }
                            } else if (cacheSourceItem.status == CacheItem.CacheState.DOWNLOADED) {
                                // Verify that it really is available
                                boolean is_available = false;
                                if (autoCache && audioCacheService != null &&
                                        cacheSourceItem.localFile != null && cacheSourceItem.localFile.length() > 0) {
                                    is_available =
                                            new File(audioCacheService.getLocalPath(filePath)).exists();
                                }
                                if (is_available) {
                                    audioCacheService.setAvailable(filePath, true);
                                } else {
                                    // It's not really available anymore.
                                    audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheSourceItem.status;
                            if (serviceAvailable) {
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.download(item.uri, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!playlistActive || !trackIsCurrent) {
                                        // Make sure it's no longer playing.
                                        audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        if (playlistActive && trackIsCurrent) {
                            if (trackPlaying) {
                                if (trackStreaming) {
                                    audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (trackPaused) {
                                audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The background result is always a Boolean; the list is redrawn only when something
            // changed and the task was not cancelled.
            boolean changed = (Boolean)o;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Holds the most recently started sync task so onStop can cancel it.
    CacheSyncTask cacheSyncTask;

    @Override
    protected void setContentView() {
        // onCreate looks up R.id.recycler in this layout without a null check, so the layout must
        // contain that view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        bundle.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        bundle.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        bundle.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept through a configuration change; onPause clears the
        // mark again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean gotoCurrentTrackVisible = false;
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (playlistActive && index != -1) {
                    gotoCurrentTrackVisible = true;
                }
            }
            gotoCurrentTrackItem.setVisible(gotoCurrentTrackVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroup = -1;
        pendingItemId = -1;
    }

    // Second permission step, for storage: records the choice, then asks for
    // WRITE_EXTERNAL_STORAGE with the group as request code, showing a rationale dialog first when
    // the system asks for one; if storage permission is already held, the sound is set at once and
    // the pending choice is cleared.
    private void setRingtoneWithPermission(int group, int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from pendingGroup, which still
                                        // holds the group stored when the dialog opened.
                                        ActivityCompat.requestPermissions(
                                                Podcast1107.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroup = -1;
                                pendingItemId = -1;
                            }
                        };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                // The callback method gets the result of the request.

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {

            // Permission has already been granted

            switch (group) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    // Both buttons share one click listener, told apart by which; back or an outside tap reaches
    // the cancel listener instead.
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // First permission step: explains the need, then opens the system write-settings screen for
    // this package with WRITE_SETTINGS_REQUEST_CODE; onActivityResult checks the result. Cancel or
    // back drops the pending choice.
    private void requestWriteSettingsPermission(int group, int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's own toggle, so it must name the application's package.
                                intent.setData(Uri.parse("package:com.mivorio.dev16141.app15410"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev16141.app15410.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev16141.app15410.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent startCacheIntent = new Intent(
                    "com.mivorio.dev16141.app15410.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startCacheIntent);
            // The cache service is also started, so it keeps running after onStop unbinds;
            // BIND_IMPORTANT raises its priority while bound.
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(startCacheIntent, cacheConnection, flags);
        } else if (cacheBound) {
            // With a binding still in place, the cache files are switched and merged again, as on
            // a fresh connection.
            if (audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast1107_cache.dat");
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev16141.app15410.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.mivorio.dev16141.app15410.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter receiverIntentFilter = new IntentFilter("com.mivorio.dev16141.app15410.broadcast.STATE_CHANGED");
            receiverIntentFilter.addAction("com.mivorio.dev16141.app15410.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverIntentFilter.addAction("com.mivorio.dev16141.app15410.broadcast.POSITION_CHANGED");
            receiverIntentFilter.addAction("com.mivorio.dev16141.app15410.broadcast.TRACK_CHANGED");
            receiverIntentFilter.addAction("com.mivorio.dev16141.app15410.broadcast.ERROR");
            receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev16141.app15410.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev16141.app15410.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload the banner ad when the activity returns from being
        // stopped.
        if (playlistExpandable) {
            AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves the scroll row and playback state each time the screen leaves the foreground.
        super.onPause();
        saveScrollPosition();
        retainedInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean saving = Podcast1107_PlaylistManager.isSaving(this);
            if (!saving) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing audioBinding as well lets the next onStart bind again. A binding still waiting
        // for its connection is released too.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSession((CacheSession) null);
        }

        // The cache is saved while audioCacheService is still set, because the unbind below clears
        // the reference.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar also ends the progressUpdater loop at its next tick.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any track-info lookup still running so its callback does not post into a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Same value as RecyclerView.NO_POSITION, which findFirstCompletelyVisibleItemPosition returns
    // when no row is fully visible.
    private static final int NO_POSITION = -1;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // A track counts as remote-playable when it is cacheable, not a local file and not
                // yet stored in the cache.
                boolean isPlayable = currentItem != null &&
                        currentItem.isCacheable() && !currentItem.isLocalFile() &&
                        !audioCacheService.hasLocalFile(currentItem.uri);
                if (isPlayable) {
                    if (downloadEnabled) {
                        boolean canDownload = canDownload(currentItem.uri);
                        if (canDownload) {
                            // Download-and-play is hidden while the track is streaming, but plain
                            // download stays available.
                            if (audioCacheService.getStatus(currentItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = isDownloading(currentItem.uri);
                    if (isDownloading) {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = canStream(currentItem.uri);
                    if (canStream) {
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    boolean active = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean itemIsCurrentTrack = active && playlist.isCurrentIndex(position);
                    if (itemIsCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered for the current track while playing or paused; rewind then
                    // needs a service position above 0, while other tracks need a stored cache
                    // progress above 0.
                    if (itemIsCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = audioCacheService.getProgress(currentItem.uri);
                        if (progress > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean active = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean itemIsCurrentTrack = active && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this row is the current track and the playlist's
                    // state is Playing; pause also appears while Preparing, and stop appears in
                    // any state except Stopped.
                    if (!itemIsCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (itemIsCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = audioCacheService.getProgress(currentItem.uri);
                        if (progress > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (currentItem != null && audioCacheService.hasLocalFile(currentItem.uri)) {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Shared across instances; gates the download entries of the context menu.
    private static boolean downloadEnabled = true;

    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        Intent intent = new Intent(this, Podcast1107_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast1107_PlaylistManager.setCurrentPlaylist(playlist);
        EpisodeLauncher launcher = new EpisodeLauncher(this, intent);
        AdLoader.showInterstitialThen(this, launcher);
    }

    // False when the cache service is not bound or the track is QUEUED, DOWNLOADING, DOWNLOADED or
    // PLAYING; STREAMING still allows a download.
    private boolean canDownload(String fromUri) {
        //noinspection ConstantConditions
        return (audioCacheService != null) && (audioCacheService.getStatus(fromUri) != CacheItem.CacheState.QUEUED &&
                audioCacheService.getStatus(fromUri) != CacheItem.CacheState.DOWNLOADING &&
                audioCacheService.getStatus(fromUri) != CacheItem.CacheState.DOWNLOADED &&
                audioCacheService.getStatus(fromUri) != CacheItem.CacheState.PLAYING);
    }

    // True only while the bound cache service reports DOWNLOADING for the URI.
    private boolean isDownloading(String fromUri) {
        //noinspection ConstantConditions
        return (audioCacheService != null) && audioCacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;
    }

    // False when not bound or when the track is STREAMING, DOWNLOADING, DOWNLOADED or PLAYING; a
    // QUEUED track can still be streamed.
    private boolean canStream(String fromUri) {
        //noinspection ConstantConditions
        return (audioCacheService != null) &&
                (audioCacheService.getStatus(fromUri) != CacheItem.CacheState.STREAMING &&
                audioCacheService.getStatus(fromUri) != CacheItem.CacheState.DOWNLOADING &&
                audioCacheService.getStatus(fromUri) != CacheItem.CacheState.DOWNLOADED &&
                audioCacheService.getStatus(fromUri) != CacheItem.CacheState.PLAYING);
    }

}
