/*
 * Runs playlist work on the background worker thread of an IntentService: loading a playlist file,
 * expanding the currently loaded playlist with string-array resources, and saving it. The action
 * of each incoming Intent picks a branch in onHandleIntent. Results go out as local broadcasts
 * that carry a status name, a filename or a playlist id. The last good playlist is held in a
 * static field that all three actions share, so expanding or saving fails unless an earlier load
 * or expand succeeded. Every status change is also written to private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from another component, while
 * cancel requests are acted on in onStartCommand rather than through the queue.
 */
package com.mivorio.dev16141.app15410;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio4977_PlaylistManager extends IntentService {

    // Service Actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Like ACTION_LOAD above, each action is the shared prefix plus a suffix, so only intents
     * built from these constants reach a branch of onHandleIntent.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // LocalBroadcast Actions
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Extras
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev16141.app15410.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev16141.app15410.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev16141.app15410.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev16141.app15410.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev16141.app15410.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev16141.app15410.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev16141.app15410.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev16141.app15410.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev16141.app15410.PlaylistManager.extra.PLAYLIST_ID";

    // this is the last playlist loaded or expanded without errors.
    // there is only one loaded playlist at once.
    private static Playlist loadedPlaylist;
    /**
     * Replaced after each successful load or expand; because it is static it outlives the service
     * instance, which IntentService stops once its queue drains.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These fields are written on the worker thread and read or changed from onStartCommand and
     * onDestroy on the main thread, hence volatile; the loader and expander refer to whichever
     * load, save or expand ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus; every error and not-loaded broadcast reports its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio4977_PlaylistManager() {
        super("Radio4977_PlaylistManager");
    }

    //region -- MEMBER METHODS --

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // update status
                setStatus(PlaylistStatus.LOADING);
                // load the playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, that is 24 hours, when the caller gives no max age;
                // createLoadIntent passes 0, which turns the age check off in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails before any loader is created, and the error
                // broadcast then has no filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING and
                // returns null unless the file was fresh; the cancel test comes after it, so a
                // cancel during loading overrides whatever status it set.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // abort if manager was cancelled
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // A cancel of the loader or of a leftover expander counts here too, since
                    // onStartCommand cancels both.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // error ?
                if (playlist == null) {
                    // broadcast error
                    Intent bintent = new Intent();
                    // Sent instead of an error broadcast; the status extra tells receivers why,
                    // for example STALE when the file was older than the max age or NOT_FOUND when
                    // it was missing.
                    bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(EXTRA_STATUS, status.name());
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bintent);
                }
                // success ?
                else if (playlist != null) {
                    // broadcast success
                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent so receivers can fetch the playlist
                    // through getLoadedPlaylist.
                    Radio4977_PlaylistManager.setLoadedPlaylist(playlist);
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bintent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // update status
                setStatus(PlaylistStatus.EXPANDING);
                // take the currently loaded playlist
                Playlist fromplaylist = getLoadedPlaylist();
                // Kept so the error broadcasts below can name the source playlist.
                String fromid = fromplaylist != null ? fromplaylist.id : null;

                // check parameters
                if (fromplaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // get parameters
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // get target filename
                String tofilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string turns saving off here; a null filename still lets the flag
                // through, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(tofilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // expand the playlist
                Playlist toplaylist = expandPlaylist(fromplaylist, filesResId, titlesResId,
                        descsResId, trackTypesResId);
                // abort if expanding was cancelled
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fromid);
                    return;
                }
                // a cancel seen before expanding was already broadcast by expandPlaylist
                if (cancelled && null == toplaylist) {
                    return;
                }
                // error ?
                if (null == toplaylist) {
                    // broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, fromid);
                }
                else {
                    // update status
                    setStatus(PlaylistStatus.EXPANDED);
                    // notify audio service
                    AudioService.onPlaylistExpanded(toplaylist);
                    // broadcast
                    if (toplaylist != null) {
                        // broadcast success
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio4977_PlaylistManager.setLoadedPlaylist(toplaylist);
                        bintent.putExtra(EXTRA_PLAYLIST_ID, toplaylist.id);
                        broadcastManager.sendBroadcast(bintent);
                    }
                    // save after expanding ?
                    if (saveAfterExpanding) {
                        // Sends SAVED or an error broadcast after the EXPANDED broadcast, using
                        // the caller's filename.
                        savePlaylist(toplaylist, tofilename);
                    }
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // update status
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever was last loaded or expanded; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the base class queues it, so a
        // cancel takes effect while an earlier request is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        // A cancel intent is still handed to the base class and queued; its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, since every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING a running save is left alone; in any other state an active load
     * or save is marked cancelled.
     */
    @Override
    public void onDestroy() {
        // cancel loading
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // cancel expanding
        if (playlistExpander != null) {
            // Only an expander that is running or pending is cancelled.
            if (playlistExpander.isExpanding() || playlistExpander.isPending())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each change goes both to the field, used by this instance's broadcasts, and to the
     * preferences file read by the static getters.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", value);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev16141.app15410.Radio4977.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is current when setStatus
                // returns on the worker thread.
                editor.commit();
            }
        }
    }

    //endregion

    //region -- STATIC METHODS --

    static Intent createLoadIntent(Context context, String filepath) {
        // Max age 0 makes loadPlaylist accept the file however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio4977_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filepath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev16141.app15410.Radio4977.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so it reflects the last state written by any instance; EXPANDING
     * counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is the result when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences("com.mivorio.dev16141.app15410.Radio4977.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            // The stored string is the enum name written by saveStatus, so valueOf maps it back.
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    //endregion

    //region -- HELPERS --

    private void broadcastError(String filename, String playlistId) {
        // The current status is always attached; filename and playlist id are added only when
        // known.
        Intent bintent = new Intent();
        bintent.setAction(BROADCAST_ERROR);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) bintent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bintent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bintent = new Intent();
        bintent.setAction(BROADCAST_PLAYLIST_SAVED);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bintent);
    }

    /**
     * Builds a new playlist from the source one plus four string arrays from resources, returning
     * null on a prior cancel or when resources are unavailable.
     */
    private Playlist expandPlaylist(Playlist fromplaylist, int filesResId, int titlesResId,
                                    int descsResId, int trackTypesResId) {
        Playlist toplaylist = null;

        // cancelled ?
        if (cancelled) {
            // This path broadcasts the cancel itself, which is why onHandleIntent returns silently
            // when cancelled is set and the result is null.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, fromplaylist.id);
            return null;
        }

        // get resources
        Resources res = getResources();

        if (res != null) {
            // Stored in the field so onStartCommand and onDestroy can cancel it while expand runs.
            playlistExpander = new Playlist.PlaylistExpander(fromplaylist.id, fromplaylist.name);

            if (playlistExpander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                // The expander starts from the source playlist's files, descriptions, titles,
                // track types and activity class before expand receives the four resource arrays.
                playlistExpander.files = fromplaylist.files;
                playlistExpander.descriptions = fromplaylist.descriptions;
                playlistExpander.titles = fromplaylist.titles;
                playlistExpander.trackTypes = fromplaylist.trackTypes;
                playlistExpander.activityClass = fromplaylist.activityClass;

                Playlist.PlaylistExpander expander = playlistExpander.expand(
                        files, titles, descriptions, trackTypes);
                toplaylist = expander.build();
            }
        }

        return toplaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // check parameters
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // update status
        setStatus(PlaylistStatus.SAVING);

        // save the playlist
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        // The loader field now wraps this playlist, so a cancel or onDestroy acts on this save.
        try {
            if (playlistLoader != null) {
                playlistLoader.saveFile(this, filename);
                // update status
                setStatus(PlaylistStatus.SAVED);
                // broadcast
                broadcastPlaylistSaved(filename);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // load playlist
        Playlist playlist = null;
        // A new loader per load; holding it in the field lets a cancel mark it cancelled while
        // loadFile runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before loading so the file's age is measured from the request time.
                long timestamp = System.currentTimeMillis();
                playlistLoader.loadFile(this, filename);

                if (!(playlistLoader.isCancelled() ||
                        playlistLoader.hasFailed())) {
                    // Age in ms; for example, a lastModified one hour before the request gives
                    // 3600000, which passes the default limit of 86400000.
                    long filetime = timestamp - playlistLoader.lastModified;

                    // check age
                    if (maxAgeMilliSecs <= 0 || (filetime >= 0 && filetime <= maxAgeMilliSecs)) {
                        // Reached when max age is 0 or less, or the age is within the limit; a
                        // negative age, a modification time later than the request, is treated as
                        // stale.
                        playlist = playlistLoader.buildPlaylist(this);
                        // update status
                        setStatus(PlaylistStatus.FRESH);
                        // notify audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND, kept apart from other IO errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    //endregion

}
