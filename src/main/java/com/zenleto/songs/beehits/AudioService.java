/*
 * Plays one song at a time from the Playlist it holds, driven by the actions sent to
 * onStartCommand and by the MediaPlayer's prepared, completion and error callbacks. Each song gets
 * a fresh MediaPlayer prepared asynchronously, fed from the app's assets, from a downloaded copy
 * in the shared audio cache, or from its URI over the network. Every state change goes through
 * setState, which mirrors it into the playlist and broadcasts it locally; track changes,
 * now-playing text, seeks and errors are broadcast the same way. A static reference to the running
 * instance lets the playlist manager's static callbacks, posted to the main thread, hand it loaded
 * or expanded playlists.
 */
package com.zenleto.songs.beehits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current song of the playlist it is handed, and tells every change through local
 * broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * startTrack moves to Preparing, onPrepared to Playing, pause and play switch between Playing
     * and Paused, and stop, fail or the end of the list return to Stopped.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.zenleto.songs.beehits.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.zenleto.songs.beehits.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.zenleto.songs.beehits.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.zenleto.songs.beehits.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.zenleto.songs.beehits.audio.action.NEXT";
    private static final int MAX_RETRIES = 3;

    /**
     * The running service, which the playlist manager's static calls reach.
     */
    private static AudioService running;
    /**
     * The static callbacks post here so that the service's fields are changed on the main thread,
     * where onStartCommand also runs.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Counts the retries onError has made, compared against MAX_RETRIES.
     */
    int retryCount;
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The song the player holds, which stays put when the activity moves the list's selection.
     */
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * True only from onPrepared until releasePlayer, so the duration, position and seek calls
     * never reach a player that is still preparing or already released.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * A PLAY waiting for its playlist to load; onPlaylistLoaded matches the loaded playlist's id
     * against it and then plays pendingIndex.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so an instance's teardown never wipes a newer
        // instance's reference.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent gives a null action, which matches no branch and does nothing.
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra("com.zenleto.songs.beehits.extra.TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra("com.zenleto.songs.beehits.extra.PLAYLIST_ID");
            final PendingIntent loadIntent = intent.getParcelableExtra("com.zenleto.songs.beehits.extra.PLAYLIST_LOAD_INTENT");
            // A PLAY naming a different playlist than the one held, with a way to load it, waits
            // for that load: holding "rock" and asked for "jazz" at index 2, the service stores
            // both and fires the load intent; with the same id, or without an id or load intent,
            // it plays straight away.
            if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // The song is played once the playlist manager hands over that playlist.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Clearing the id keeps a later load from being taken as the answer to this
                    // request.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // Starts whichever song the playlist's current index names after previous() has
                // moved it.
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // A false result from next() leaves the current song playing.
            if ((playlist != null) && playlist.next(Playlist.Trigger.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Hands a loaded playlist to the running service: the one a PLAY waits for, or the one it plays.
     * Called from the playlist manager's worker thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = running;
                if ((service == null) || (loaded == null)) {
                    return;
                }
                // A matching id answers the waiting PLAY; any other playlist only replaces the
                // held one when takeOver finds it to be the same list.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                } else {
                    service.takeOver(loaded);
                }
            }
        });
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((running != null) && (expanded != null)) {
                    running.takeOver(expanded);
                }
            }
        });
    }

    /**
     * Takes a newer copy of the playlist it plays, keeping its place in it.
     */
    private void takeOver(final Playlist newer) {
        if ((playlist != null) && (newer != playlist) && playlist.isSamePlaylist(newer)) {
            // The newer copy takes over the current index, so the song playing does not change or
            // restart.
            newer.setCurrentIndex(playlist.getCurrentIndex());
            setPlaylist(newer);
        }
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(final Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            // The new playlist is given the player's present state at once, so its playerState
            // matches before the next change.
            playlist.playerState = state;
        }
    }

    /**
     * With auto play on, a song that fails is tried again, up to MAX_RETRIES times.
     */
    void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    State getState() {
        return state;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * True while the song comes over the network rather than from the app or the cache.
     */
    boolean isStreaming() {
        return streaming && (state != State.Stopped);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        final AudioItem item = (state != State.Stopped) ? getCurrentItem() : null;
        if (item == null) {
            return getString(R.string.no_track);
        }
        return ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void seekTo(final int millis) {
        if (prepared) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not one read back from the player.
            final Intent intent = broadcastIntent("com.zenleto.songs.beehits.broadcast.POSITION_CHANGED");
            intent.putExtra("com.zenleto.songs.beehits.extra.SEEK_POSITION", millis);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Plays the song at the index, or resumes it when it is the paused one (the list's current
     * index may already name the row tapped, so the held song is what counts).
     */
    private void play(final int index) {
        if (playlist == null) {
            return;
        }
        // An index the list lacks (the play button with nothing chosen) means the current song,
        // or the first.
        final int target = playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0);
        if ((state == State.Paused) && AudioItem.isSameTrack(playlist.getItem(target), currentItem)) {
            player.start();
            setState(State.Playing);
        } else {
            startTrack(target);
        }
    }

    private void startTrack(final int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        // The list's index moves before the player is built, so it names the new song even if
        // setup then fails.
        playlist.setCurrentIndex(index);
        // The old player is released first, which also resets prepared to false.
        releasePlayer();
        final AudioItem item = playlist.getItem(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The asset descriptor is closed as soon as setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder))) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                streaming = false;
            } else {
                final String cached = getCachedPath(item);
                // Without a cached copy the song is streamed from its URI; otherwise the local
                // file path is used.
                streaming = (cached == null);
                player.setDataSource(streaming ? item.uri : cached);
            }
            // Preparing and TRACK_CHANGED are broadcast before prepareAsync, so listeners see them
            // before onPrepared moves on to Playing.
            setState(State.Preparing);
            broadcaster.sendBroadcast(broadcastIntent("com.zenleto.songs.beehits.broadcast.TRACK_CHANGED"));
            broadcastNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item, e.getMessage());
        }
    }

    /**
     * The downloaded copy of a remote song in the shared cache, or null.
     */
    private static String getCachedPath(final AudioItem item) {
        // Null when no map is registered under the shared cache file's name.
        final AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
        // Only downloadable songs use the cache, and both the cached flag and an existing file are
        // needed: a flagged song whose file was deleted is streamed.
        if ((map != null) && item.isDownloadable() && map.isFileCached(item.uri)) {
            final String path = map.getFilePath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Only a playing song pauses; a PAUSE during Preparing or Stopped does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Stopped is set before the text is broadcast, so the text sent is the no-track string.
        setState(State.Stopped);
        broadcastNowPlayingText();
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // next(COMPLETED) decides whether another song follows; when it returns false, playback
        // stops.
        if ((playlist != null) && playlist.next(Playlist.Trigger.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        final AudioItem item = getCurrentItem();
        // A retry rebuilds the player for the same index.
        if (autoPlay && (retryCount < MAX_RETRIES) && (playlist != null)) {
            retryCount++;
            startTrack(playlist.getCurrentIndex());
        } else {
            fail(item, "error " + what + ", " + extra);
        }
        // Returning true marks the error as handled, so the MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(final AudioItem item, final String reason) {
        releasePlayer();
        setState(State.Stopped);
        final Intent intent = broadcastIntent("com.zenleto.songs.beehits.broadcast.ERROR");
        intent.putExtra("com.zenleto.songs.beehits.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, (item != null) ? item.title : "", reason));
        broadcaster.sendBroadcast(intent);
    }

    private void setState(final State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = broadcastIntent("com.zenleto.songs.beehits.broadcast.STATE_CHANGED");
        intent.putExtra("com.zenleto.songs.beehits.extra.STATE", newState.name());
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        final Intent intent = broadcastIntent("com.zenleto.songs.beehits.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.zenleto.songs.beehits.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(final String action) {
        final Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
