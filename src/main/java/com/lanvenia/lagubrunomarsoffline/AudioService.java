/*
 * Plays tracks in a started and bindable service: intents to onStartCommand select, pause, stop or
 * skip tracks of the current Playlist, and a new MediaPlayer is created and prepared
 * asynchronously for each track. onPrepared starts the track, onCompletion advances, and onError
 * may retry before stopping. A PLAY naming a list not yet known is parked while a load
 * PendingIntent is sent; cachePlaylist, called once the list arrives, posts the parked request
 * back to the main thread. Each state, track and error change goes out as a local broadcast, and
 * the state is mirrored into the playlist.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist with MediaPlayer and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from setDataSource until onPrepared; Paused is also set when pause drops a
     * preparing track.
     */
    public enum PlaybackState {Playing, Paused, Stopped, Preparing}

    private static final String PKG = "com.lanvenia.lagubrunomarsoffline";
    public static final String ACTION_START = PKG + ".audio.action.START";
    public static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PKG + ".audio.action.STOP";
    public static final String ACTION_PREV = PKG + ".audio.action.PREV";
    public static final String ACTION_NEXT = PKG + ".audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PKG + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PKG + ".extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PKG + ".extra.PLAYLIST_LOAD_INTENT";
    public static final String BROADCAST_STATE_CHANGED = PKG + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PKG + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PKG + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PKG + ".broadcast.ERROR";
    public static final String EXTRA_STATE = PKG + ".extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PKG + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PKG + ".extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PKG + ".extra.ERROR_MESSAGE";

    /** Times a track that fails to play is tried again before the error is reported. */
    static final int MAX_RETRIES = 1;

    /** The latest loaded playlists by id, for PLAY intents that name their list. */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();
    /**
     * Set in onCreate and cleared in onDestroy only if it still points here, so the static
     * cachePlaylist reaches the live service; volatile because cachePlaylist may run on any
     * thread.
     */
    private static volatile AudioService instance;

    /**
     * Failures counted by onError against MAX_RETRIES.
     */
    public int retryCount;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True only from onPrepared until the next releasePlayer; player calls that need a prepared
     * track check it.
     */
    private boolean trackLoaded;
    private boolean restorePending;
    /**
     * A PLAY intent waiting for its playlist to load; replayed by cachePlaylist.
     */
    private Intent pendingPlay;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so a parked PLAY resumed from another thread runs on the thread
     * where onStartCommand runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Keeps the list and plays a PLAY that was waiting for it. Any thread. */
    public static void cachePlaylist(Playlist p) {
        if (p == null || p.id == null) {
            return;
        }
        playlists.put(p.id, p);
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The parked request is taken only if its list id is now known, and it is
                    // cleared before handlePlay so it plays once.
                    Intent intent = service.pendingPlay;
                    if (intent != null && playlists.containsKey(intent.getStringExtra(EXTRA_PLAYLIST_ID))) {
                        service.pendingPlay = null;
                        service.handlePlay(intent);
                    }
                }
            });
        }
    }

    public static void onPlaylistLoaded(Playlist p) {
        cachePlaylist(p);
    }

    /** The list was rebuilt: the new one takes the place of its kept copy. */
    public static void onPlaylistExpanded(Playlist p) {
        cachePlaylist(p);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; PREV and NEXT are ignored until a
        // playlist is set.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            play(playlist.previous());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            play(playlist.next(Playlist.AdvanceMode.MANUAL));
        }
        // With START_NOT_STICKY the system does not restart a killed service without a new intent.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A list is looked up only when the intent names one other than the current list; with no
        // id the current list is used.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist p = playlists.get(id);
            if (p == null) {
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (load != null) {
                    try {
                        // The intent is parked before send so a list that arrives quickly finds
                        // it; if the PendingIntent is cancelled the parking is undone and play
                        // falls back to the current list, if any.
                        pendingPlay = intent;
                        load.send();
                        return;
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlay = null;
                    }
                }
            } else {
                playlist = p;
            }
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // An index of -1, the default, means the list's current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // Resuming needs a paused, still-prepared player on the same index and the same track;
        // otherwise the track is opened anew.
        if (state == PlaybackState.Paused && trackLoaded && playlist.isCurrentIndex(index)
                && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    private void play(int index) {
        // The old player is released first; an index the list rejects stops playback instead.
        releasePlayer();
        if (!playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Assets are opened inside the list's folder when it has one: folder music and URI
                // a.mp3 give music/a.mp3.
                String path = playlist.folder == null || playlist.folder.isEmpty()
                        ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                // The descriptor may be closed once setDataSource returns, which the try block
                // does.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Listeners learn of Preparing and of the new track before prepareAsync; onPrepared or
            // onError follows later.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            player.prepareAsync();
        } catch (Exception e) {
            // Setup failures take the same retry path as player errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        trackLoaded = true;
        // The saved position is applied only to the first track prepared after
        // setRestorePending(true); the flag is then cleared either way.
        if (restorePending && playlist.position > 0) {
            mp.seekTo(playlist.position);
        }
        restorePending = false;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // -1 from the list ends playback.
        int next = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With MAX_RETRIES at 1 and retryCount 0, a first failure replays the current index once;
        // a failure after that stops and broadcasts unable_to_play with the track's title.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            play(playlist.getCurrentIndex());
        } else {
            // The title is read before stop clears currentItem.
            String title = currentItem != null ? currentItem.title : "";
            stop();
            broadcastError(getString(R.string.unable_to_play, title));
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            // The position is saved in the playlist for a later restore.
            playlist.position = player.getCurrentPosition();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // A preparing track is dropped rather than paused; trackLoaded is then false, so the
            // next PLAY reopens it.
            releasePlayer();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // Cleared first so no getter touches a released player.
        trackLoaded = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void seekTo(int ms) {
        if (trackLoaded) {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    private void setState(PlaybackState s) {
        state = s;
        if (playlist != null) {
            // The playlist carries the latest state too.
            playlist.playerState = s;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, s.name()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Also registers the list by id, so a PLAY waiting for it is resumed.
        cachePlaylist(playlist);
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** Playing a track from the network rather than from the app. */
    public boolean isStreaming() {
        // Any non-asset track counts, REMOTE as well as STREAM.
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    /** The position in the current track in milliseconds, or -1 when unknown. */
    public int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list, sequential order and no repeat are reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Whether the next track that starts resumes at its list's saved position. */
    public void setRestorePending(boolean restorePending) {
        this.restorePending = restorePending;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
