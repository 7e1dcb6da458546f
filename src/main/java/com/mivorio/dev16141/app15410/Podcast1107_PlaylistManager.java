/*
 * Runs playlist loading, expansion and saving on a background worker and reports each outcome to
 * the app through local broadcasts. Every step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so the static isLoading, isSaving and isExpanding queries can
 * read it from any ContextWrapper. A successful load or expand is stored in the static
 * currentPlaylist, and the expand and save actions work on that playlist, so a load (or
 * setCurrentPlaylist) must come first. Cancel intents are caught in onStartCommand on the calling
 * thread: it sets a flag and marks the loader or expander cancelled, and the worker checks these
 * after each step.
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

public class Podcast1107_PlaylistManager extends IntentService {

    /**
     * Shared by the load and save paths; volatile because onStartCommand and onDestroy read it on
     * the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Updated only through setStatus, which also stores it in preferences; error and not-loaded
     * broadcasts send this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it is shared across service instances; holds the last loaded or expanded
     * playlist, which expand and save act on.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX = "com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.mivorio.dev16141.app15410.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Returns the same text as ACTION_PREFIX, so outside code can match the broadcast actions
     * built from it.
     */
    public static String getActionPrefix() {return "com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager.";}
    private static final String PREFERENCE_STATUS = "STATUS";
    private static final String PREFERENCES_KEY = "com.mivorio.dev16141.app15410.Podcast1107.PlaylistManager";
    static void setCurrentPlaylist(Playlist p) {currentPlaylist = p;}

    public Podcast1107_PlaylistManager() {
        super("Podcast1107_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; a load intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Podcast1107_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, load failure, stale file or I/O error, and sets a status for each
     * case except cancel, which leaves LOADING for onHandleIntent to replace. With a one-day limit
     * (86,400,000 ms), a file last changed 25 hours ago has an age of 90,000,000 ms and is
     * rejected as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist rVal = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // The time is taken before loadFile, so the file's age is measured from when the load
            // began.
            long currentTime = System.currentTimeMillis();
            loader.loadFile(this, filename);
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return null;
            long age = currentTime - loader.lastModified;
            // A positive maximum age rejects files that are too old or dated in the future.
            if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Only reached when the file is fresh enough; AudioService is told about the playlist
            // before onHandleIntent broadcasts it.
            rVal = loader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(rVal);
        }
        catch (FileNotFoundException  e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return rVal;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader and written, and the result is broadcast as saved or as
     * an error.
     */
    private void savePlaylist(Playlist p, String filename) {
        if ((p == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel that arrives while saving targets this loader;
        // onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) return;
        try {
            loader.saveFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Sets the field and persists it in one step, so in-process state and stored state stay in
     * step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        saveStatus(PREFERENCE_STATUS, status = newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Stores the enum name and writes with commit, which is synchronous, so readStatus sees the
     * new value as soon as this returns.
     */
    private void saveStatus(String keyword, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_KEY,
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(keyword, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Always sends the current status so receivers can tell which step failed; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) result.putExtra(EXTRA_FILENAME, filename);
        if (playlist != null) result.putExtra(EXTRA_PLAYLIST_ID, playlist);
        broadcastManager.sendBroadcast(result);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gives UNKNOWN when there are no preferences or no stored key. A stored name is turned back
     * into the enum with valueOf, which throws IllegalArgumentException for a name PlaylistStatus
     * does not define.
     */
    private static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus rVal = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFERENCES_KEY,
                MODE_PRIVATE);
        if (sharedPreferences == null) return rVal;
        if (sharedPreferences.contains(PREFERENCE_STATUS))
            rVal = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return rVal;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isLoading() || loader.isSaving())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isExpanding()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Missing extra: 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the result, so a cancel is reported as
            // CANCELLED_LOADING even if a playlist was built.
            if (cancelled || ((loader != null) && loader.isCancelled()) ||
                                ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (p != null) {
                if (p != null) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    result.putExtra(EXTRA_FILENAME, filename);
                    result.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(result);
                }
            }
            else {
                // A null result without a cancel carries the reason loadPlaylist set: NOT_FOUND,
                // STALE or ERROR_LOADING.
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_STATUS, status.name());
                result.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = currentPlaylist;
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = ((p == null) ? null : p.id);
            // Each id names a string array resource; the four arrays are passed together to the
            // expander.
            int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
            int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
            int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
            int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
    	    // Saves only when the extra is true and the filename is not empty; a null filename
    	    // passes this check, and savePlaylist then reports ERROR_SAVING.
    	    boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, (p == null ? null : p.id));
            }
            else {
                Resources res = getResources();
                if (res != null) {
                    // The expander copies the current playlist's id, name and metadata and builds
                    // a new playlist from the resource arrays.
                    expander = new Playlist.PlaylistExpander(p.id, p.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.author = p.author;
                        expander.imageUrl = p.imageUrl;
                        expander.description = p.description;
                        expander.link = p.link;
                        expander.activityClass = p.activityClass;
                        expandedPlaylist = expander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }
            // A cancel during expansion takes priority over any result.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one, so a later save writes the
                    // expanded version.
                    currentPlaylist = expandedPlaylist;
                    result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(result);
                }
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
            // A cancel seen before expanding was already broadcast above.
            else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again on success, or ERROR_SAVING for a null playlist or
            // empty filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
}
