/*
 * onStartCommand turns each action into play, pause, stop or a step through the playlist. play
 * builds a fresh MediaPlayer for the track from an asset, a cached local file or the URI, and
 * prepares it asynchronously. onPrepared applies any pending seek and starts it, onCompletion
 * moves on through the playlist, and onError stops. setState mirrors each state into the playlist
 * and broadcasts it. A PLAY naming a playlist no manager has yet is parked until onPlaylistLoaded
 * brings it.
 */
package com.mivorio.dev16141.app15410;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer, in the foreground with a notification that
 * opens the playlist's screen, and tells the screens what it does by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The constant names travel as the STATE extra of STATE_CHANGED.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.mivorio.dev16141.app15410.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev16141.app15410.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev16141.app15410.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 4977;

    /** The last playlist a manager loaded or expanded, for a PLAY that names it by id. */
    private static Playlist lastManagedPlaylist;

    /** How the screens use the player; the PLAYER_TYPE extra sets it. */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Null before the first track and after release; a new one is made for each track.
     */
    MediaPlayer player;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private boolean cachingEnabled;
    /**
     * Milliseconds to seek to once the next track is prepared; onPrepared clears it.
     */
    private int pendingSeek;

    /** The running service, told when a manager has the playlist that a waiting PLAY names. */
    private static AudioService instance;
    private Intent waitingPlay;

    /**
     * The replay is posted to the main thread and runs only when the parked PLAY names this
     * playlist's id. waitingPlay is cleared first and lastManagedPlaylist was set to this
     * playlist, so the replayed PLAY takes the playlist over instead of parking again.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        lastManagedPlaylist = playlist;
        final AudioService service = instance;
        if (service != null && playlist != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent play = service.waitingPlay;
                    if (play != null && playlist.id != null
                            && playlist.id.equals(play.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"))) {
                        service.waitingPlay = null;
                        service.onStartCommand(play, 0, 0);
                    }
                }
            });
        }
    }

    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static hooks reach the service through this field; onDestroy clears it.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, matches no branch and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Only an intent with an action updates playerType, and a missing extra keeps the last
            // value.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // Only a named playlist other than the current one needs switching.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                // There are three outcomes. The managed playlist is taken over, or the intent is
                // parked while the load intent runs. With no load intent, or a PLAY already
                // parked, play goes on in the current playlist.
                if (lastManagedPlaylist != null && playlistId.equals(lastManagedPlaylist.id)) {
                    playlist = lastManagedPlaylist;
                } else if (load != null && waitingPlay == null) {
                    // Played once the manager has loaded the playlist.
                    waitingPlay = intent;
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent clears the slot so a later PLAY can park.
                        waitingPlay = null;
                    }
                    return START_NOT_STICKY;
                }
            }
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            // A paused track resumes at its position without being prepared again when no track,
            // or the current one, is named.
            if (playbackState == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
                resume();
            } else {
                // SEEK_TO defaults to 0, which means no seek. TRACK_INDEX 3 plays track 3. With
                // none named and current index 2, track 2 plays; with current -1, the max gives 0.
                // With no playlist, -1 goes to play, which then does nothing.
                pendingSeek = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", 0);
                // With no track named and none current, play starts at the first.
                play(index != -1 ? index : playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : -1);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            // Progress is saved first because stop releases the player, after which getPosition
            // gives -1.
            saveProgress();
            stop();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            // Math.max turns a current index of -1 into the first track.
            play(Math.max(playlist.getCurrentIndex(), 0));
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.advance(Playlist.PlaylistTrigger.MANUAL);
            play(Math.max(playlist.getCurrentIndex(), 0));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    private void play(int index) {
        // No playlist, or no item at the index, leaves everything as it was.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The previous player is freed before a new one is made, so at most one player is alive.
        releasePlayer();
        // The index is set before the broadcasts, so screens that read the playlist on
        // TRACK_CHANGED see the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        // Each track refreshes the foreground notification with its title.
        startForeground(NOTIFICATION_ID, buildNotification());
        try {
            if (item.isAsset()) {
                // With folder tracks and uri a.mp3, the asset path is tracks/a.mp3; an empty or
                // null folder uses the uri alone.
                String path = playlist.folder != null && !playlist.folder.isEmpty() ? playlist.folder + "/" + item.uri : item.uri;
                // The descriptor may be closed once setDataSource returns, which
                // try-with-resources does.
                try (AssetFileDescriptor file = getAssets().openFd(path)) {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            } else {
                AudioCacheMap cache = cachingEnabled ? AudioCacheService.getCacheMap("audio_cache.dat") : null;
                // A downloaded copy is played only when caching is on and the cache registered
                // under audio_cache.dat marks it available with a path; otherwise the URI is
                // played.
                player.setDataSource(cache != null && cache.hasLocalFile(item.uri) ? cache.getLocalPath(item.uri) : item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures go through onError, so they end in Stopped and an ERROR broadcast
            // like player errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Pause acts only while Playing, so a pause during Preparing is ignored.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            // Progress is saved while the state is still Playing, since getPosition returns -1 in
            // any state but Playing or Paused.
            saveProgress();
            setState(PlaybackState.Paused);
            broadcastPosition();
        }
    }

    /** With caching on, keeps the track's position in the cache, where the next play resumes. */
    private void saveProgress() {
        AudioCacheMap cache = cachingEnabled ? AudioCacheService.getCacheMap("audio_cache.dat") : null;
        // A position of -1, with no track under way, stores nothing.
        if (cache != null && getPosition() >= 0) {
            cache.setProgress(currentItem.uri, getPosition());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // true also removes the notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only a positive seek is applied; it is then cleared so the next track starts at 0.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
            pendingSeek = 0;
        }
        resume();
        broadcastPosition();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A current index of -1 after advancing means the playlist has ended.
        playlist.advance(Playlist.PlaylistTrigger.TRACK_COMPLETED);
        if (playlist.getCurrentIndex() != -1) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Ends playback and tells the screens why, after the Stopped state. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_error_playing, title)));
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so code holding only the playlist sees it.
            playlist.playbackState = state;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void broadcastPosition() {
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                .putExtra(EXTRA_PREFIX + "SEEK_POSITION", Math.max(getPosition(), 0)));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Notification buildNotification() {
        Intent open = new Intent().putExtra("fromNotification", true);
        // Tapping opens the playlist's own activity when it names one, else the app's launcher
        // activity, with fromNotification set.
        if (playlist.activityClass != null) {
            open.setClassName(this, playlist.activityClass);
        } else {
            open.setPackage(getPackageName()).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        // From Android O a notification needs a channel; creating it again for each track keeps
        // the one channel of that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether tracks downloaded by AudioCacheService are played from its audio_cache.dat files. */
    public void setCachingEnabled(boolean enabled) {
        cachingEnabled = enabled;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return playbackState != PlaybackState.Stopped && currentItem != null;
    }

    /** Playing a remote track as it arrives. */
    public boolean isStreaming() {
        return hasCurrentTrack() && currentItem.isCacheable();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    /** The position in milliseconds, or -1 with no track under way. */
    public int getPosition() {
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        // Seeks while Preparing or Stopped are dropped; a PLAY with SEEK_TO is the way to start a
        // track at a position.
        if (player != null && (isPlaying() || isPaused())) {
            player.seekTo(millis);
            broadcastPosition();
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // A repeat mode set with no playlist is lost.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * onStartCommand compares actions against these strings, so an intent must use the same ones
     * to reach a branch.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
