/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback by sending
 * start-service intents to a bound AudioService, keeping the screen's Playlist and the service's
 * playlist in step. The playlist is either built at once from resource arrays or loaded, expanded
 * and saved through Radio4977_PlaylistManager, whose results come back as local broadcasts.
 * onCreate builds the views and starts the load, and onStart binds the service and registers the
 * receivers. onServiceConnected or the PLAYLIST_LOADED broadcast then reconciles the playlists and
 * fires any pending auto-play once. Context menus and dialogs add track info lookups, cache
 * downloads and a permission chain for setting sounds.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio4977 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuBuilder, PlaylistAdapter.OnTrackChosenListener, PlaylistAdapter.OnTrackLongPressListener
{
    /**
     * Written to audioService.playerType whenever this screen hands the service its playlist. It
     * is also sent as the PLAYER_TYPE extra by the play button, the bind intent in onStart and the
     * download-and-play intent.
     */
    private static final int    PLAYER_TYPE_PLAYLIST              = 3;

    private static boolean enabled = true;

    /**
     * Shown in the time view when the service reports position -1, when playback stops or
     * prepares, and when the service has no current track.
     */
    private static final String ZERO_TIME   = "0:00";
    /**
     * Sentinel for autoPlayTrack. Any value of zero or more is a track index from the launching
     * intent. That track is played once both the playlist and the service are available, and the
     * field is then reset to this value.
     */
    private static final int    AUTOPLAY_NONE = -1;

    // Dialog ids
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * The progress dialog is shown first, and onPrepareDialog starts the lookup for trackInfoItem.
     * showTrackInfo later removes the progress dialog and shows TRACK_INFO_DIALOG with the
     * results.
     */
    static final int PROGRESS_DIALOG   = 3;

    // Context menu group ids
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID           = 1;
    /**
     * Each context menu item is added with one of these as its group id and the row position as
     * its item id. onContextItemSelected switches on the group and uses the item id as the
     * playlist index. onCreateItemContextMenu can add the track info, ringtone, notification,
     * alarm and share groups.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_GROUP_ID        = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID              = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID         = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID  = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP_ID           = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID    = 13;
    private static final int CONTEXT_MENU_PLAY_NOW_GROUP_ID           = 14;
    private static final int CONTEXT_MENU_PLAY_GROUP_ID               = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP_ID              = 16;
    private static final int CONTEXT_MENU_STOP_GROUP_ID               = 17;
    private static final int CONTEXT_MENU_RESET_POSITION_GROUP_ID     = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_FILE_GROUP_ID = 19;

    /**
     * Stays -1 until onCreate resolves it through ThemeResolver.getChannelIndex. It is then passed
     * to ThemeResolver.getChannelTitle to build the fallback share text.
     */
    int listeningAppId = -1;

    /**
     * Static, so one checker serves every instance of the screen. isParentReachable delegates to
     * it.
     */
    private static MivorioActivity.ActivityParentChecker activityHelper = new MivorioActivity.ActivityParentChecker();

    // These values identify the operation in progress that needs the WRITE_EXTERNAL_STORAGE permission
    private static final int RINGTONE_OP_NONE         = -1;
    /**
     * These codes are also the request codes for the storage permission request. That is how
     * onRequestPermissionsResult knows which sound type to set once the user answers. Codes it
     * does not recognise go to the superclass.
     */
    private static final int RINGTONE_OP_RINGTONE     =  1;
    private static final int RINGTONE_OP_NOTIFICATION =  2;
    private static final int RINGTONE_OP_ALARM        =  3;

    // Request code used when asking for the WRITE_SETTINGS permission
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Holds the operation and row across the asynchronous permission dialogs and the settings
     * screen. Each end of the flow, whether granted, refused or cancelled, puts them back to
     * RINGTONE_OP_NONE and -1.
     */
    private int pendingRingtoneType = RINGTONE_OP_NONE;
    private int pendingItemId       = -1;

    /**
     * Overwritten at each onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType   = PlayerType.STREAM;
    /**
     * Consumed once, by onServiceConnected or refreshPlaylistAdapter, whichever first finds both
     * the playlist and the service present.
     */
    private int        autoPlayTrack    = AUTOPLAY_NONE;
    /**
     * True only on a fresh launch that did not come from the notification. It asks for track 0
     * when no explicit track was given, and is cleared in the same places as autoPlayTrack.
     */
    private boolean    autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean    pausedForRetain;
    /**
     * Display rotation captured in onCreate. It stays -1 when no default display is returned.
     */
    private int        rotation         = -1;

    /**
     * Background colour received in onToolbarSwatchReady and also painted on the music controls.
     */
    private int      toolbarColor;
    /**
     * Both are recomputed by applyToolbarColor. iconColor tints the buttons and colours the title
     * and time text. accentColor is derived from the toolbar theme style and iconColor.
     */
    private int      iconColor     = 0xDFFFFFFF;
    private int      accentColor   = 0xDFFFFFFF;

    // Flags that control context menu items and the share action
    private boolean ringtoneEnabled     = false;
    /**
     * Each flag gates both adding its item in onCreateItemContextMenu and acting on it in
     * onContextItemSelected, so a selection is ignored while its flag is false. With the initial
     * values, rows offer only track info and share.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled        = false;
    private boolean shareEnabled        = true;

    /**
     * Read in onCreateOptionsMenu to decide whether the share action is kept and pinned to the
     * toolbar or removed.
     */
    private boolean shareMenuVisible    = true;

    /**
     * Set in onCreate. The layout manager's first fully visible position is saved under listIndex
     * and scrolled back to after each adapter refresh.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created on first use and then reused. A new message replaces the text of the toast on screen
     * rather than queueing another toast.
     */
    private Toast      toast           = null;

    // Track info vars, retained across config changes
    String  trackInfoTitle;
    /**
     * These strings hold what the track info dialog shows. onSaveInstanceState writes them and
     * onCreate reads them back, so a recreated screen rebuilds the dialog with the same text.
     */
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;
    /**
     * Non-null while a lookup is pending. showTrackInfo and the error paths clear it, and onCreate
     * treats a restored value as a dialog in progress.
     */
    AudioItem trackInfoItem;
    int       trackInfoScrollY;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask   trackInfoTask;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it. It is saved and
     * restored across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog. onPrepareDialog reuses it to fill the rows, and
     * onSaveInstanceState reuses it to read the scroll offset.
     */
    private View trackInfoView;

    // Start the refresh animation once the options menu exists
    private boolean startProgressWhenReady;

    // Whether the playlist can be expanded from resources
    private boolean playlistExpandable;

    /**
     * Declared volatile, so a write made on any thread is seen by the main thread. isNewTrackHtml
     * compares each live stream URI against it, and it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored. It is compared with the no_track string to decide whether a stopped title is
     * blanked.
     */
    private String statusText;
    /**
     * Decides whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. While it is null,
     * startRefreshAnimation records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set by cacheConnection. When it is null, cache commands are sent as startService intents to
     * AudioCacheService rather than made as direct calls.
     */
    private AudioCacheService           audioCacheService;
    private boolean                     cacheBound;
    private CacheSession                cacheSession;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask               cacheSyncTask;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Its uses are guarded because it stays
     * null until the binding connects.
     */
    private AudioService                audioService;
    /**
     * Together with serviceBindRequested, this keeps the service from being bound twice. onStart
     * binds only when both are false, and onStop unbinds when either is true and then clears both.
     */
    private boolean                     serviceBound = false;
    /**
     * Phase of the blink: true means the next tick shows the time view.
     */
    private boolean                     titleBlinkOn = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * All three receivers are registered through lbm, a LocalBroadcastManager, so they receive
     * only broadcasts sent inside this app's process.
     */
    private AudioServiceReceiver        audioServiceReceiver;
    private PlaylistManagerReceiver     playlistManagerReceiver;
    private LocalBroadcastManager lbm;
    private boolean                     serviceBindRequested = false;
    /**
     * The playlist on screen. It is replaced by the service's own instance when both describe the
     * same playlist, and by the manager's result after a load or expansion.
     */
    private Playlist playlist;
    /**
     * Created with the activity, so it posts to the main thread. showTrackInfo uses it so that
     * results from lookup callbacks reach the views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * These views are looked up lazily. onStop clears trackTitleView and seekBar so they are found
     * again; clearing trackTitleView also lets updatePlaybackUi reset the title.
     */
    private TextView                    currentTimeView;
    private SeekBar                     seekBar;
    private TextView                    trackTitleView;
    private SetRingtoneReceiver         setRingtoneReceiver;
    /**
     * Receives the AudioService binding requested in onStart or tellServicePlay and reconciles the
     * service with this screen's playlist.
     */
    private ServiceConnection           playlistConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder and the service is taken from its reference. The
            // result may still be null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the buttons, title and time from the service before the playlist is
            // touched, so a returning user sees the current state at once.
            updatePlaybackUi();

            // When the service is paused on this playlist, the time view starts blinking, the same
            // cue the Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours. A service holding a
                // different, non-empty playlist keeps it, so playback from another screen carries
                // on. The auto-play below still goes through playTrack, which does hand our
                // playlist over.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setCachingEnabled(false);
                }
                else
                {
                    // The service already holds this playlist, so use its instance
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Taking the service's instance means index and state changes the service
                        // makes show up directly in the adapter, which is pointed at the same
                        // object.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setCachingEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over the pending request for
                // track 0. Both are cleared so neither fires again from refreshPlaylistAdapter.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = AUTOPLAY_NONE;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect, the service first switches to audio_cache.dat
     * and then loads and merges this screen's own cache file, in that order.
     */
    private ServiceConnection           cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio4977_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The cache session is dropped together with the bound flag.
            cacheBound   = false;
            cacheSession = null;
        }
    };
    /**
     * Each tick flips currentTimeView between visible and hidden. The blink starts while playback
     * is paused and stops on Preparing, Stopped and Playing, where the view is also forced visible
     * so it is not left hidden.
     */
    private BlinkTimer                  titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Reads the service position and updates the seek bar and time text. It posts itself again
     * 1000 ms later only while the service is playing, so the loop ends by itself on pause or
     * stop. updatePlaybackUi restarts it.
     */
    private Runnable   positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the time text then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText(ZERO_TIME);
                    }
                    if (audioService.isPlaying())
                    {
                        // Posting through the view runs the next pass on the main thread.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        setTimeText(ZERO_TIME);
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds a share line from an item. The title gets a bracket of whichever of artist, album and
     * year are non-empty, in that order and comma-separated. Titled items also get their URI
     * appended, and items without a title fall back to the URI alone. The label is then passed
     * through the listening_to string.
     */
    private String formatTrackLabel(AudioItem item)
    {
        String label = "";

        if (item != null)
        {
            String title = item.title;
            String artist;
            String album;
            String year;

            if (title != null && title.length() > 0)
            {
                // Build extra info string: (artist[, album][, year])
                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean    hasArtist = artist != null   && artist.length() > 0;
                boolean     hasAlbum = album != null    && album.length() > 0;
                boolean      hasYear = year != null     && year.length() > 0;

                // Example: title "Song", artist "A", no album and year "1999" give "Song (A,
                // 1999)". Only an album "B" gives "Song (B)", and none of the three leaves "Song".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isTitled())
                {
                    // The title is non-empty on this branch, so a single space always separates it
                    // from the URI.
                    label = title + ((title.length() > 0) ? " " : "") + item.uri;
                }
                else
                {
                    label = title;
                }
            }
            else
            {
                // With no title, the URI is the whole label. A null item, or one with neither
                // title nor URI, leaves the label empty.
                title = item.uri;
                if (title != null && title.length() > 0)
                {
                    label = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Records the operation, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the sound is
     * set at once. If not, either a rationale dialog or the system request comes first, and the
     * answer arrives in onRequestPermissionsResult with operationType as its request code.
     */
    private void requestRingtonePermission(int operationType, int itemId)
    {
        pendingRingtoneType = operationType;
        pendingItemId       = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // Reads pendingRingtoneType when the button is pressed, so the
                                // request code names the operation recorded above.
                                ActivityCompat.requestPermissions(Radio4977.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRingtoneType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // A refusal or any other button ends the flow and clears the
                                // pending operation.
                                pendingRingtoneType = RINGTONE_OP_NONE;
                                pendingItemId       = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // A back press or a touch outside the dialog counts as a refusal.
                        pendingRingtoneType = RINGTONE_OP_NONE;
                        pendingItemId       = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  operationType);

                // operationType is an app-defined int constant. The callback method gets the
                // result of the request.
            }
        }
        else
        {
            // The permission is already held, so the operation is mapped to a RingtoneManager
            // type. An unknown operation does nothing.
            switch (operationType)
            {
                case RINGTONE_OP_RINGTONE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_OP_NOTIFICATION:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_OP_ALARM:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The flow ends here, so the pending state is cleared.
            pendingRingtoneType = RINGTONE_OP_NONE;
            pendingItemId       = -1;
        }
    }

    /**
     * Called when a lookup finishes, possibly off the main thread. It clears the task and item at
     * once so the lookup counts as finished. It then posts the UI work: remove the progress
     * dialog, fill the info fields and show TRACK_INFO_DIALOG.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);

                    // Compared by identity with ShoutcastInfo.empty(), so only that exact object
                    // counts as no station data. Any other object fills the station block.
                    if (scInfo != null && scInfo != ShoutcastInfo.empty())
                    {
                        String sep = System.getProperty("line.separator");
                        String stationName = scInfo.getStationName();

                        // Example: a station name "X" gives the title, two line separators, then
                        // "X". An empty name gives the title alone.
                        if (stationName.length() > 0)
                        {
                            trackInfoTitle = item.title + sep + sep + stationName;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the system line separator: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(scInfo.online != 0 ? R.string.metadata_status_online
                                                                         : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners,
                                            scInfo.currentListeners,
                                            scInfo.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners,
                                            scInfo.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners,
                                            scInfo.maxListeners) + sep
                                + getString(R.string.metadata_bitrate,
                                            scInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle     = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist         = "";
                    trackInfoAlbum          = "";
                    trackInfoYear           = "";
                    trackInfoDescription    = item.description;
                    trackInfoScrollY        = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // The analytics label records whether the URI differs from lastBadHtml.
                    String result = isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackLegacyEvent("Radio", "Show Track Info", result);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener handles back presses and touches outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The requested active state counts only when the service plays this playlist; otherwise play
     * shows and pause hides. When both buttons exist, exactly one of them is visible after each
     * call.
     */
    private void updatePlayPauseButtons(boolean isActive)
    {
        if (isActive && isPlayingThisPlaylist())
        {
            isActive = true;
        }
        else
        {
            isActive = false;
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (isActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI gives false, and while
     * lastBadHtml is null any non-null URI counts as new.
     */
    private boolean isNewTrackHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the operation, explains it, then opens the system screen for this app's
     * settings-write access. The answer returns to onActivityResult under
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE, which moves on to the storage permission step if
     * access was granted.
     */
    private void requestWriteSettingsPermission(int operationType, int itemId)
    {
        pendingRingtoneType = operationType;
        pendingItemId       = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev16141.app15410"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = RINGTONE_OP_NONE;
                        pendingItemId       = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = RINGTONE_OP_NONE;
                pendingItemId       = -1;
            }
        });
    }

    // Brings the given playlist in line with the one held by the audio service
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Brings a newly loaded playlist in line with the service before handing it over. If the
        // service holds the same playlist but not an equal one, its current track index and
        // playback state are carried over. If it holds a different, unequal playlist, the method
        // returns without handing anything over. If it holds none, the new playlist is handed over
        // unchanged.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.getDefault();

                // Callers assign the field before calling, so playlist and newPlaylist are the
                // same object here. An equal service playlist needs no index copy.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise that item is searched for in the new list,
                    // first as an item and then by URI. Example: service index 3, but its current
                    // item sits at 5 in the new list, gives 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                // Compare URIs if the track can't be identified from the item
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied even when the playlists are equal, so list rows
                // show what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A foreColor of -1 asks for the toolbar theme's colour; if the theme has no toolbar style,
     * iconColor keeps its previous value. accentColor is derived from the same style and stored.
     * The play, pause and stop buttons are then tinted, and the title and time text coloured, with
     * iconColor.
     */
    private void applyToolbarColor(int foreColor)
    {
        if (foreColor == -1)	// Use default color
        {
            int toolbarThemeId = ThemeAttrs.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                int resId   = ThemeAttrs.getThemeStyle(this, toolbarThemeId);
                foreColor   = ThemeAttrs.getThemeColor(resId);

                iconColor   = foreColor;
            }
        }
        else
        {
            iconColor = foreColor;
        }

        accentColor = iconColor;
        int toolbarThemeId = ThemeAttrs.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            int resId = ThemeAttrs.getThemeStyle(this, toolbarThemeId);
            accentColor = ThemeAttrs.deriveColor(resId, iconColor);
        }

        // Update buttons, text
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(iconColor,  PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(iconColor,  PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(iconColor);

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(iconColor);

        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and there is a phone radio for the ringtone type. Each failed
     * check shows a long toast. Passing all of them starts SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int itemID, int ringtoneType)
    {
        AudioItem item;

        if (isStorageMounted())
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(itemID))
                {
                    item = playlist.getItem(itemID);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // By De Morgan this is true only when the type is TYPE_RINGTONE and the
                        // device has no telephony. Notification and alarm sounds skip the phone
                        // check.
                        if (!(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev16141.app15410.SetRingtoneService.AUDIO_ITEM",   item);
                            intent.putExtra("com.mivorio.dev16141.app15410.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev16141.app15410.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily. If the layout has no time view, the text is dropped.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Moves the playlist's current index first, then fetches the item from the adapter. The
     * playlist is handed to the service and the play command sent only when the adapter returns an
     * item and the service is connected. Otherwise only the index has moved.
     */
    private void playTrack(int itemId)
    {
        AudioItem item = null;

        if (playlist != null)
        {
            playlist.setCurrentIndex(itemId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(itemId);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PLAYLIST;
                audioService.setCachingEnabled(false);

                tellServicePlay(itemId);
            }
        }
    }

    /**
     * Sends the service's own play action with the track index, then clears trackTitleView so the
     * next updatePlaybackUi takes the title from the service. If the service is not bound yet, it
     * is bound with the same intent and onServiceConnected refreshes the UI; otherwise the UI is
     * refreshed at once.
     */
    private void tellServicePlay(int itemId)
    {
        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        i.putExtra("com.mivorio.dev16141.app15410.extra.TRACK_INDEX", itemId);

        startService(i);

        trackTitleView = null;

        if (!serviceBound)
        {
            serviceBindRequested = true;

            bindService(i, playlistConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updatePlaybackUi();
        }
    }

    /**
     * statusText is set before the view lookup, so the text survives in saved state even if the
     * view is absent.
     */
    private void setTrackTitle(String msg)
    {
        statusText = msg;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(msg);
    }

    /**
     * Accepts only the alarm, ringtone and notification types; any other value throws
     * IllegalArgumentException. Callers therefore pass only those RingtoneManager constants.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int    labelId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(labelId);
    }

    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist built without loadFromResources with the manager. It then asks the
     * manager service to expand it from the four resource arrays, passed by id, and to save the
     * result to the JSON file. The outcome returns as PLAYLIST_EXPANDED or ERROR, both of which
     * stop the refresh animation started here.
     */
    private void loadPlaylistFromResources()
    {
        Intent intent = new Intent("com.mivorio.dev16141.app15410.Radio4977.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio4977_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio4977/radio_playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClass = getClass().getName();
        Radio4977_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.FILES_RES_ID",        R.array.Radio4977_track_files);
        intent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.TITLES_RES_ID",       R.array.Radio4977_track_titles);
        intent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio4977_track_descriptions);
        intent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio4977_track_types);
        intent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.FILENAME",           "Radio4977_playlist.json");
        intent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, then scrolls back to
     * the saved position. Auto-play is decided only when both the playlist and the service exist;
     * otherwise the requests stay set for onServiceConnected.
     */
    private void refreshPlaylistAdapter()
    {
        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if (this.playlist != null && this.audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only when the service reports isStopped, or is paused on a
                // different playlist. Something already playing is not interrupted. The request is
                // dropped either way, so it never fires later.
                if (audioService.isStopped() || (audioService.isPaused() && isDifferent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = AUTOPLAY_NONE;
            }
            else if (autoPlayPending)
            {
                boolean isDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && isDifferent))
                {
                    playTrack(0);
                }
            }

            // Cleared whether or not a track started, so a pending request is decided here at most
            // once.
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity's own preferences, which hold the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev16141.app15410.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the screen's playlist, then the service, and falls back to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the screen's playlist and the service's playlist, persists its name
     * under PLAYLIST_MODE with a synchronous commit, then shows the optional message. shuffleMode
     * must not be null, since its name is written.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Goes through audioService.setRepeatMode rather than editing the service playlist. It then
     * updates the screen's playlist and persists REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Scrolls to the index saved under listIndex, or to 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences    prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int                index = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playback
     * state and current track when a playlist exists. commit writes synchronously, so the values
     * are stored before the method returns.
     */
    private void saveListPosition()
    {
        if (this.layoutManager == null) return;

        // 1. find the first completely visible item
        int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItem == RecyclerView.NO_POSITION)
        {
            firstItem = 0;
        }

        // 2. save that index
        SharedPreferences    prefs  = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor    editor = prefs.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", firstItem);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True whenever the service's playlist is the same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            Playlist p = audioService.getPlaylist();
            result = playlist.isSamePlaylist(p);
        }

        return result;
    }

    private boolean canWriteSettings()
    {
        // Below Android M there is no runtime check for writing settings, so access counts as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A phone type of PHONE_TYPE_NONE means no telephony. A missing TelephonyManager is treated as
     * a phone.
     */
    private boolean hasTelephony()
    {
        boolean          result = false;
        TelephonyManager tm     = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
        {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            result = true;  // No manager, assume we have a phone
        }

        return result;
    }

    private static boolean isStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before that, it records the
     * request so onCreateOptionsMenu starts the animation. The flag is also saved across
     * recreation.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        }
        else
        {
            // The options menu hasn't been created yet
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. With a current track, it sets the title
     * when trackTitleView is null, shows the position and starts positionUpdater if playing.
     * Without one, it shows 0:00. The play and pause buttons follow isPlaying.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            boolean isActive = audioService.hasCurrentTrack();

            if (isActive)
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.formatTime(position) : ZERO_TIME);

                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(positionUpdater, 1000);
            }
            else
            {
                setTimeText(ZERO_TIME);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks the manager
     * service to write it to the JSON file.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev16141.app15410.Radio4977.PlaylistManager.action.SAVE", null, this,
                Radio4977_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.FILENAME", "Radio4977_playlist.json");
        Radio4977_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        Analytics.trackEvent("Radio", "Play", "Radio4977");
    }

    /**
     * Builds a row's context menu; every item carries the row position as its item id. A null item
     * gets the generic header and no track info entry. The ringtone entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, position,
                        0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, position,
                        0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, position,
                        0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(CONTEXT_MENU_ALARM_SOUND_GROUP_ID, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(CONTEXT_MENU_SHARE_GROUP_ID, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio4977_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * After the settings screen returns, granted access with a pending operation moves on to the
     * storage permission step, and a refusal clears the operation. The superclass also sees every
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != RINGTONE_OP_NONE && pendingItemId != -1)
                {
                    requestRingtonePermission(pendingRingtoneType, pendingItemId);
                }
            }
            else
            {
                pendingRingtoneType = RINGTONE_OP_NONE;
                pendingItemId       = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next go through the service only while it plays this playlist; otherwise they
     * move the local index and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;

                        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                        i.putExtra("com.mivorio.dev16141.app15410.extra.TRACK_INDEX", currentTrack);
                        i.putExtra("com.mivorio.dev16141.app15410.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                        startService(i);

                        Analytics.trackEvent("Radio", "Play", "Radio4977");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.prev:
                    // A true result implies audioService is set, so the service calls below are
                    // covered.
                    if (isPlayingThisPlaylist())
                    {
                        Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.PlaylistTrigger.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Without a playlist the mode counts as OFF, so the first press asks for
                    // ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the playlist index. An item id of -1 or
     * an unknown group goes to the superclass; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId   = item.getItemId();
        if (itemId != -1)
        {
            int groupId  = item.getGroupId();
            switch (groupId)
            {
                case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
                    if (playlist != null)
                    {
                        AudioItem trackingItem = playlist.getItem(itemId);
                        if (trackingItem != null)
                        {
                            // The item must be stored before showDialog, because onPrepareDialog
                            // reads trackInfoItem to start the lookup.
                            this.trackInfoItem = trackingItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                case CONTEXT_MENU_RINGTONE_GROUP_ID:
                    if (ringtoneEnabled)
                    {
                        // Settings-write access is asked for first. Its result leads on to the
                        // storage permission step through onActivityResult.
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(RINGTONE_OP_RINGTONE, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_OP_RINGTONE, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(RINGTONE_OP_NOTIFICATION, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_OP_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(RINGTONE_OP_ALARM, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_OP_ALARM, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE_GROUP_ID:
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(itemId);

                            if (track != null)
                            {
                                // The share text comes from formatTrackLabel. An empty result
                                // falls back to the channel title.
                                String sharePrefix = formatTrackLabel(track);
                                if (sharePrefix.length() == 0)
                                {
                                    sharePrefix = getString(R.string.listening_to, ThemeResolver.getChannelTitle(this, listeningAppId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharePrefix);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_PLAY_NOW_GROUP_ID:
                case CONTEXT_MENU_PLAY_GROUP_ID:
                    playTrack(itemId);

                    Analytics.trackEvent("Radio", "Play", "Radio4977");
                    break;
                case CONTEXT_MENU_PAUSE_GROUP_ID:
                    // Pause and stop act on the service only when the row is the current index of
                    // the playlist the service holds. Any other row is left alone.
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlayableItem = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId));

                        if (isPlayableItem)
                        {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setCachingEnabled(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP_GROUP_ID:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlayableItem = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId));

                        if (isPlayableItem)
                        {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setCachingEnabled(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_RESET_POSITION_GROUP_ID:
                {
                    // For the current track, the service seeks to 0 and, with the cache service
                    // bound, the saved cache progress is zeroed. For any other row, only the cache
                    // progress is zeroed, which needs the cache service. Rows are redrawn only
                    // when something changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean refresh     = false;
                        boolean isPlayableItem = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId));

                        if (isPlayableItem)
                        {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setCachingEnabled(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                String trackUri = playlist.getUri(itemId);

                                audioCacheService.setProgress(trackUri, 0);
                            }

                            refresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            String trackUri = playlist.getUri(itemId);

                            audioCacheService.setProgress(trackUri, 0);

                            refresh = true;
                        }

                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                // Builds a PendingIntent that plays this row once the download finishes. It
                // carries the track index, player type, playlist id, manager prefix, title, and a
                // nested PendingIntent that loads the playlist JSON. Live streams and items that
                // are not cacheable are skipped.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID:
                {
                    if (playlist != null)
                    {
                        AudioItem     track = playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code. PendingIntents whose
                            // intents differ only in extras would otherwise match the same one,
                            // and their extras would not be kept apart.
                            int requestId = RequestCodeGenerator.next();

                            Playlist            pl           = playlist;
                            String              trackName    = track.title;
                            Intent              resultIntent = new Intent("com.mivorio.dev16141.app15410.audio.action.PLAY",
                                    null, this, AudioService.class);
                            PendingIntent       result;

                            resultIntent.putExtra("com.mivorio.dev16141.app15410.extra.TRACK_INDEX", itemId);
                            resultIntent.putExtra("com.mivorio.dev16141.app15410.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                            if (pl != null)
                            {
                                resultIntent.putExtra("com.mivorio.dev16141.app15410.extra.PLAYLIST_ID", pl.id);
                            }
                            resultIntent.putExtra("com.mivorio.dev16141.app15410.extra.PLAYLIST_MANAGER_PREFIX", Radio4977_PlaylistManager.getActionPrefix());
                            if (trackName != null && !trackName.isEmpty())
                            {
                                resultIntent.putExtra("com.mivorio.dev16141.app15410.extra.TITLE", trackName);
                            }

                            // Intent that lets the service load the playlist
                            {
                                Intent playlistIntent = Radio4977_PlaylistManager.createLoadIntent(this,
                                        "Radio4977_playlist.json");
                                PendingIntent loadPlaylist = PendingIntent.getService(this, RequestCodeGenerator.next(),
                                        playlistIntent, 0);

                                resultIntent.putExtra("com.mivorio.dev16141.app15410.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
                            }

                            result = PendingIntent.getService(this, requestId, resultIntent, 0);
                            if (result != null)
                            {
                                // With the cache service bound, the download starts through a
                                // direct call. Otherwise it is sent as a DOWNLOAD intent with
                                // AUTOPLAY true and the PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(track.uri, false, true, result);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev16141.app15410.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev16141.app15410.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev16141.app15410.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev16141.app15410.extra.AUTOPLAY_INTENT", result);
                                    startService(downloadIntent);
                                }

                                Analytics.trackEvent("Radio", "Play", "Radio4977");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case CONTEXT_MENU_DOWNLOAD_GROUP_ID:
                {
                    if (playlist != null)
                    {
                        AudioItem  track = playlist.getItem(itemId);

                        // A plain download applies the same cacheability checks but does not
                        // auto-play.
                        if (track != null && track.isCacheable() && !track.type.isLiveStream())
                        {
                            Intent downloadIntent;

                            if (audioCacheService == null)
                            {
                                downloadIntent = new Intent("com.mivorio.dev16141.app15410.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev16141.app15410.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev16141.app15410.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                            {
                                audioCacheService.download(track.uri, false);
                            }
                        }
                    }
                }
                break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
                {
                    // Cancelling needs the bound cache service; while it is unbound nothing
                    // happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem  track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_DELETE_CACHED_FILE_GROUP_ID:
                    if (playlist != null)
                    {
                        AudioItem  track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            Intent deleteIntent;

                            // With the cache service unbound, the delete is sent as a DELETE
                            // intent for the URI.
                            if (audioCacheService == null)
                            {
                                deleteIntent = new Intent("com.mivorio.dev16141.app15410.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev16141.app15410.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCacheService.deleteFromCache(track.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Setup order matters. A control stub, where the layout has one, is inflated before the
     * play/pause/stop buttons are looked up, since they live in the inflated layout. Saved state
     * is restored before the playlist load is chosen, because that choice depends on the restored
     * track-info flags.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched here, before onStart registers receivers through it.
        lbm = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio4977_activity_title);

        // Music controls
        View controls = findViewById(R.id.music_controls);
        // music_controls may be a ViewStub or an already inflated view. For a stub, radio_controls
        // is inflated into it, and NO_ID as the inflated id lets the inflated root keep its own
        // id. The stub is hidden if inflation returns null.
        ViewStub stub = controls instanceof ViewStub ? (ViewStub) controls : null;
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubContent = stub.inflate();

            if (stubContent == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, since they live in its layout.
        if (this.playButton == null)
            this.playButton = findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        if (this.stopButton == null)
            this.stopButton = findViewById(R.id.stop);
        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);

        this.recyclerView = findViewById(R.id.recycler);
        // Declares that the list's size does not depend on its contents, so RecyclerView can skip
        // some relayouts when rows change.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (listeningAppId == -1)
        {
            listeningAppId = ThemeResolver.getChannelIndex(this);
        }

        // Local flag that is true when the track info dialog was showing, or a lookup was in
        // progress, at save time. It feeds the max age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup saved in progress counts as a dialog to restore.
            if (this.trackInfoItem != null) showingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Extras are read only on a fresh launch, so recreation does not restart a track.
        if (intent != null && savedInstanceState == null)
        {
            // An explicit track to auto-play can come in the launching intent; a recreated screen
            // does not read it again, so it does not restart the track. A fresh launch that is not
            // from the notification also asks for the first track to play once the playlist and
            // service are ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", AUTOPLAY_NONE);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // True only for a fresh launch that is not from the notification.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // A load that is already running, for example across recreation, is not started again. The
        // flags are computed only on a fresh launch, and the refresh animation resumes if the
        // manager is expanding.
        if (Radio4977_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio4977_track_types,
                        R.array.Radio4977_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio4977_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // When isExpandable reports true, the playlist is loaded from its JSON file by the
            // manager service and arrives later through PLAYLIST_LOADED. Otherwise it is built
            // synchronously from the resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio4977_track_types,
                    R.array.Radio4977_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;

                // Sent as MAX_AGE_MILLISECS. It is normally 86,400,000 ms, which is 24 hours, and
                // 0 when the track info dialog is showing or being fetched.
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev16141.app15410.Radio4977.PlaylistManager.action.LOAD", null,
                        this, Radio4977_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.FILENAME", "Radio4977_playlist.json");
                loadIntent.putExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else
            {
                // Without expansion, the playlist is built in full from the resource arrays and
                // shown at once. audioService is not set yet on a fresh instance, so auto-play
                // waits for onServiceConnected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio4977/radio_playlist_0";
                builder = builder.loadFromResources(this,
                        R.array.Radio4977_track_files,
                        R.array.Radio4977_track_titles,
                        R.array.Radio4977_track_descriptions,
                        R.array.Radio4977_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClass = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 applies the theme's default colours; onToolbarSwatchReady may replace them later.
        applyToolbarColor(-1);
    }

    /**
     * Creates the dialogs opened through showDialog. The track info view is kept in trackInfoView
     * for onPrepareDialog, and its OK and cancel both clear showingTrackInfo. Cancelling the
     * progress dialog cancels a running lookup, drops its item and removes the cached dialog.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps and pins the share action when shareMenuVisible is true, and removes it otherwise. The
     * refresh item is kept only when needRefreshAction is true, and a deferred refresh animation
     * starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Cancels any track-info lookup, stops the pause blinker and drops the service reference, so
     * late callbacks do not reach a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        if (titleBlinker != null)
            titleBlinker.stop();

        super.onDestroy();
    }

    /**
     * Handles options items; a false consumed passes the item on to the superclass. Share builds
     * its text from the service's now playing text plus the URI for titled items, else from the
     * playlist's current item, else from the channel title. The shuffle items set the mode but
     * leave consumed false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.share:
                String actionMsg = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track string counts as no title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        actionMsg = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isTitled())
                    {
                        if (actionMsg.length() > 0) actionMsg += " ";
                        actionMsg += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = playlist.getCurrentItem();

                    actionMsg = formatTrackLabel(item2);
                }

                if (actionMsg.length() == 0)
                {
                    String nowPlayingApp = ThemeResolver.getChannelTitle(this, listeningAppId);
                    actionMsg = getString(R.string.listening_to, nowPlayingApp);
                }

                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, actionMsg);
                startActivity(msg);

                consumed = true;
                break;
            case R.id.refresh:
            {
                // The position is saved before reloading, so refreshPlaylistAdapter scrolls back
                // to it after the expanded playlist arrives.
                saveListPosition();
                loadPlaylistFromResources();

                Analytics.trackEvent("Radio", "Refresh", "Radio4977");
                Analytics.trackLegacyEvent("Radio", "Refresh", null);

                consumed = true;
            }

            break;
            case R.id.repeat_mode_off:
                // The repeat items are consumed only when a playlist exists; otherwise the
                // superclass sees them.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                else
                {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                else
                {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                else
                {
                    consumed = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                consumed = true;
                break;
        }

        if (!consumed)
            consumed = super.onOptionsItemSelected(item);

        return consumed;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The position and playback state are saved on every pause.
        saveListPosition();

        this.pausedForRetain = false;
    }

    /**
     * Fills the track info rows or starts the lookup. Each info row is shown with its heading and
     * divider only when its text is non-empty. For the progress dialog, the lookup depends on the
     * item: a remote task for a live stream with a new URI, an immediate result for a repeated
     * one, asset metadata for bundled assets, and station info by URI otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView    textView           = (TextView)this.trackInfoView.findViewById(R.id.title_text);

                // An empty title shows the track_has_no_title string.
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                             ? trackInfoTitle
                                             : getString(R.string.track_has_no_title));

                View        artistHeading      = this.trackInfoView.findViewById(R.id.artist_heading);
                View        artistLine         = this.trackInfoView.findViewById(R.id.artist_line);
                TextView    artistTextView     = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View        albumHeading      = this.trackInfoView.findViewById(R.id.album_heading);
                View        albumLine         = this.trackInfoView.findViewById(R.id.album_line);
                TextView    albumTextView     = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View        yearHeading      = this.trackInfoView.findViewById(R.id.year_heading);
                View        yearLine         = this.trackInfoView.findViewById(R.id.year_line);
                TextView    yearTextView     = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View        shoutcastHeading     = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View        shoutcastLine        = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView    shoutcastTextView    = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View        descriptionHeading     = this.trackInfoView.findViewById(R.id.description_heading);
                View        descriptionLine        = this.trackInfoView.findViewById(R.id.description_line);
                TextView    descriptionTextView    = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESS_DIALOG)
        {
            AudioItem item = this.trackInfoItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream URI equal to lastBadHtml skips the network lookup and shows
                    // the dialog with empty station info.
                    if (isNewTrackHtml(item.uri))
                    {
                        this.trackInfoItem = item;
                        TrackInfoPlayerListener   listener = new TrackInfoPlayerListener(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    this.trackInfoItem = item;
                    TrackInfoMetadataListener listener = new TrackInfoMetadataListener(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        this.trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null &&
                                        !"".equals(folder))
                            {
                                // Example: folder "radio" and URI "a.mp3" open the asset
                                // "radio/a.mp3". A null or empty folder uses the URI alone.
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor    assetInfo = this.getAssets().openFd(uri);
                            task.execute(assetInfo);
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();

                            // On failure, the lookup state is cleared and an error runnable is
                            // posted to the handler, so the error shows on a later pass of the
                            // main loop.
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);

                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // With no item, an empty-result runnable is posted and the error is recorded
                    // in analytics.
                    handler.post(new TrackInfoEmptyRunnable(this));
                }

                Analytics.trackLegacyEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_OP_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // pendingItemId was stored before the request, so it still names the row the
                    // user chose.
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RINGTONE_OP_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RINGTONE_OP_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = RINGTONE_OP_NONE;
        pendingItemId       = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads are reloaded on restart only for an expandable playlist.
        if (this.playlistExpandable)
        {
            AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for recreation; onPause clears the mark.
        this.pausedForRetain = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate. The scroll offset is read from the live
     * dialog view only while it is showing; otherwise TrackInfoScrollY is not written and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Overwritten from the preference on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor already requested. The START action carries the
        // playlist player type.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            final Intent i = new Intent("com.mivorio.dev16141.app15410.audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("com.mivorio.dev16141.app15410.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);

            bindService(i, playlistConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears it. One start-stop cycle therefore holds at most one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev16141.app15410.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev16141.app15410.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev16141.app15410.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev16141.app15410.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev16141.app15410.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                lbm.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev16141.app15410.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev16141.app15410.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                lbm.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev16141.app15410.Radio4977.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev16141.app15410.Radio4977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev16141.app15410.Radio4977.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev16141.app15410.Radio4977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev16141.app15410.Radio4977.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                lbm.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the buttons, title and time when the service is already bound, as on returning
        // to the screen.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio4977_PlaylistManager.isSaving(this))
        {
            savePlaylistFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both bind flags are reset so the next onStart binds again. A binding still waiting for
        // its connection is released too.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            lbm.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            lbm.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            lbm.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the views are looked up again. A null trackTitleView also lets
        // updatePlaybackUi retake the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor)
    {
        // A background colour of -1 leaves the controls' background unchanged. The fore colour
        // still goes through applyToolbarColor, where -1 means the theme default.
        if (backColor != -1)
        {
            this.toolbarColor = backColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(foreColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks the playlist's cache entries in the background against the files on disk and the
     * service's playback state. It returns true if any entry changed, so onPostExecute redraws the
     * rows. With the service present it also restarts queued downloads and sets play states;
     * without it, only the file checks run.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio4977      radio;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean     isDownloadDirty = false;
            String      id;
            Playlist    p = radio.playlist;

            // Nothing is checked unless both the playlist and the cache service are present, and
            // the result then stays false.
            if ((p != null) && (radio.audioCacheService != null))
            {
                boolean     cacheEnabled      = AudioCacheSettingsHolder.isCacheEnabled();
                boolean     autoDownloadTrack = AudioCacheSettingsHolder.isAutoDownloadEnabled();

                if (radio.audioService != null)
                {
                    boolean        isPlayingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service holds another playlist, nowPlaying is AudioItem.empty().
                    // isNowPlaying is then read only together with isPlayingThisPlaylist, which is
                    // false, so it has no effect.
                    AudioItem      nowPlaying = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int            count = radio.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem  track = radio.playlist.getItem(i);
                        boolean    updateItem = false;

                        if (track != null)
                        {
                            id = track.uri;
                            boolean   isNowPlaying = track.matches(nowPlaying);

                            if (radio.audioCacheService.containsEntry(id))
                            {
                                CacheItem item = radio.audioCacheService.getCacheItem(id);

                                // An entry marked available loses that mark when its local file
                                // name is null or empty, or the file is gone. fileExists is also
                                // false whenever caching is disabled, so turning the cache off
                                // marks every available entry unavailable.
                                if (item.available)
                                {
                                    boolean fileExists = cacheEnabled && radio.audioCacheService != null &&
                                            item.localFile != null &&
                                            !item.localFile.isEmpty() &&
                                            new File(radio.audioCacheService.getLocalPath(item.localFile)).exists();

                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setAvailable(id, false);
                                        updateItem = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED entry not marked available regains the mark
                                    // when its file exists, and drops to NONE when it does not;
                                    // either way the row changes.
                                    if (item.status == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean    fileExists = cacheEnabled && radio.audioCacheService != null &&
                                                item.localFile != null &&
                                                !item.localFile.isEmpty() &&
                                                new File(radio.audioCacheService.getLocalPath(item.localFile)).exists();

                                        if (fileExists)
                                        {
                                            radio.audioCacheService.setAvailable(id, true);
                                        }
                                        else
                                        {
                                            radio.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                        }

                                        updateItem = true;
                                    }
                                }

                                // Restart queued downloads
                                CacheItem.CacheState cacheState = item.status;

                                // With auto-download on, a QUEUED entry for a cacheable, non-live
                                // track is downloaded again.
                                if (autoDownloadTrack && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    boolean    canCache = track.isCacheable() && !track.type.isLiveStream();

                                    if (canCache)
                                    {
                                        radio.audioCacheService.download(track.uri,  false);
                                    }
                                }
                                // A track marked as playing that isn't the current track is set to stopped
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                                 (!isPlayingThisPlaylist || !isNowPlaying))
                                {
                                    radio.audioCacheService.setStatus(id,  CacheItem.CacheState.STOPPED);
                                    updateItem = true;
                                }
                            }

                            // After all other status-ing, if now playing is this item, set the item to playing status
                            if (isPlayingThisPlaylist && isNowPlaying)
                            {
                                // The status follows the service: STREAMING or PLAYING while
                                // playing, PAUSED while paused, and unchanged when stopped.
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                    updateItem = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                    updateItem = true;
                                }
                            }
                        }

                        // One changed entry is enough to make the result true.
                        isDownloadDirty = (isDownloadDirty || updateItem);
                    }
                }
                else
                {
                    // Without the service only the file checks run, and no playback states change.
                    int    count = radio.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem  track = radio.playlist.getItem(i);

                        if (track != null)
                        {
                            id = track.uri;
                            boolean updateItem = false;

                            if (radio.audioCacheService.containsEntry(id))
                            {
                                CacheItem item = radio.audioCacheService.getCacheItem(id);

                                if (item.available)
                                {
                                    boolean    fileExists = cacheEnabled && radio.audioCacheService != null &&
                                            item.localFile != null &&
                                            !item.localFile.isEmpty() &&
                                            new File(radio.audioCacheService.getLocalPath(item.localFile)).exists();

                                    if (!fileExists)
                                    {
                                        radio.audioCacheService.setAvailable(id, false);
                                        updateItem = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState itemState = item.status;

                                    if (itemState == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean    fileExists = cacheEnabled && radio.audioCacheService != null &&
                                                item.localFile != null &&
                                                !item.localFile.isEmpty() &&
                                                new File(radio.audioCacheService.getLocalPath(item.localFile)).exists();

                                        if (fileExists)
                                        {
                                            radio.audioCacheService.setAvailable(id, true);
                                        }
                                        else
                                        {
                                            radio.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                        }

                                        updateItem = true;
                                    }
                                }
                            }

                            isDownloadDirty = (isDownloadDirty || updateItem);
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }

            return isDownloadDirty;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A cancelled task or a false result leaves the rows as they are.
            if (!isCancelled() && result && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context                context,
                              android.content.Intent                intent)
        {
            String      action = intent.getAction();

            if (!"com.mivorio.dev16141.app15410.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev16141.app15410.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context                context,
                              android.content.Intent                intent)
        {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts and ignores all of them unless the service
     * plays this screen's playlist. State changes drive the buttons, blink, seek bar and time,
     * followed by a full row redraw. Position, now playing text and error broadcasts update the
     * seek bar, time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context                context,
                              android.content.Intent                intent)
        {
            String      action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev16141.app15410.broadcast.STATE_CHANGED".equals(action))
            {
                String      stateAsString = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.STATE");

                // The STATE extra must hold the name of a PlaybackState value for valueOf to
                // match.
                switch (AudioService.PlaybackState.valueOf(stateAsString))
                {
                    // Preparing shows pause, stops the blink with the time visible, and resets the
                    // seek bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText(ZERO_TIME);
                        break;
                    case Stopped:
                        // Stopped is where the seek bar gets looked up if it was not yet found.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText(ZERO_TIME);
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title other than no_track is blanked when playback stops.
                        if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the position loop for the new playing state.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Only the blink starts here. The position loop ends by itself because
                        // isPlaying is now false.
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                }

                // Every row is redrawn after any state change, so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev16141.app15410.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev16141.app15410.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatTime(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev16141.app15410.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.formatTime(position));
                }
            }
            else if("com.mivorio.dev16141.app15410.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String      text = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped, any other text is
                // replaced with an empty title unless the current title is no_track. Example:
                // stopped, with title "Song" and new text "Next", gives an empty title.
                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if(audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if(statusText != null &&
                               !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev16141.app15410.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev16141.app15410.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    // An error message replaces the title; a null message leaves the title as it
                    // is.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist, reconcile
     * it with the service and refresh the list. NOT_LOADED falls back to expanding from resources,
     * and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context                context,
                              android.content.Intent                intent)
        {
            String      action = intent.getAction();

            if ("com.mivorio.dev16141.app15410.Radio4977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean         isPlayingThisPlaylist = true;

                // Decided against the old playlist before it is replaced. It is false when the
                // service is missing or holds a different playlist, and true when the service
                // holds none or the same one.
                if (audioService == null || (audioService.getPlaylist() != null &&
                                                     !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isPlayingThisPlaylist = false;
                }

                Playlist.RepeatMode      repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the old playlist's shuffle mode carries
                // over, while repeat always resets to OFF.
                Playlist.ShuffleMode     shuffleMode = getShuffleMode();

                Playlist        p = Radio4977_PlaylistManager.getLoadedPlaylist();

                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // The freshly loaded playlist is written back to its JSON file at once.
                    savePlaylistFile();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist restarts the blink, as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev16141.app15410.Radio4977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so it is expanded from the resource arrays
                // instead.
                loadPlaylistFromResources();
            }
            else if ("com.mivorio.dev16141.app15410.Radio4977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean         isPlayingThisPlaylist = true;

                if (audioService == null || (audioService.getPlaylist() != null &&
                                                     !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isPlayingThisPlaylist = false;
                }

                Playlist.RepeatMode      repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode     shuffleMode = getShuffleMode();

                Playlist        p = Radio4977_PlaylistManager.getLoadedPlaylist();

                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev16141.app15410.Radio4977.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev16141.app15410.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING has an
                    // effect, which is to stop the animation.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);

                    switch (errorStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }
}
