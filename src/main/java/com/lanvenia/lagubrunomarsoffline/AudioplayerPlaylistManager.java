/*
 * Runs playlist jobs one at a time on a worker thread: loading a playlist file with an optional
 * age check, expanding the current playlist with tracks from string-array resources, and saving it
 * to a file. Each job records its progress as a PlaylistStatus in a field and under the "STATUS"
 * key in private shared preferences, so static helpers such as isBusyLoading can read it from any
 * context. Results go out as local broadcasts carrying the filename, playlist id or status name.
 * Loaded and expanded playlists are also handed to AudioService and kept in a static
 * current-playlist field that expand and save read. A cancel request is caught in onStartCommand
 * on the main thread, where it flags the job running on the worker.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through local broadcasts.
 */
public class AudioplayerPlaylistManager extends IntentService {
    
    /**
     * onHandleIntent and onStartCommand match the load, expand, save and cancel actions built from
     * this prefix by string equality, so callers must send these exact constants.
     */
    private static final String ACTION_PREPEND = "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591583990_9ddf16ae8a.PlaylistManager.action.";
    private static final String BROADCAST_PREPEND = "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591583990_9ddf16ae8a.PlaylistManager.broadcast.";
    
    private static final String ACTION_LOAD = ACTION_PREPEND + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREPEND + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREPEND + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREPEND + "CANCEL";
    
    /**
     * Every broadcast below goes through LocalBroadcastManager with CATEGORY_DEFAULT added, so
     * receivers must register with the local manager to get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREPEND + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREPEND + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREPEND + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREPEND + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREPEND + "ERROR";
    
    /**
     * The default maximum age, in milliseconds, of the playlist file.
     */
    public static final long DEF_MAX_PLAYLIST_CACHE_AGE_MS = 24*60*60*1000;
    
    /**
     * Extras use a shorter prefix than actions and broadcasts, so extra keys do not start with
     * getPrefix().
     */
    public static final String EXTRA_PREPEND = "com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREPEND + "FILENAME";
    
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREPEND + "PLAYLIST_ID";

    /**
     * Holds the PlaylistStatus name current when a not-loaded or error broadcast is sent;
     * receivers can turn it back into the enum with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREPEND + "STATUS";

    /**
     * The maximum age of the playlist file, in milliseconds. If the playlist is
     * older, it's considered stale.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREPEND + "MAX_AGE_MILLISECS";
    /**
     * String array resource id of the files of the {@link AudioItem}s.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREPEND + "FILES_RES_ID";
    
    /**
     * Resource id of the titles of the {@link AudioItem}.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREPEND + "TITLES_RES_ID";
    
    /**
     * Resource id of the descriptions of the {@link AudioItem}.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREPEND + "DESCRIPTIONS_RES_ID";
    
    /**
     * Resource id of the track types of the {@link AudioItem}.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREPEND + "TRACK_TYPES_RES_ID";
    
    /**
     * Boolean, default false; it is honoured only when EXTRA_FILENAME is not the empty string, and
     * the expanded playlist is then saved to that file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREPEND + "SAVE_AFTER_EXPANDING";
    
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it to report why a job ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist; expand and save work on it, and a successful load
     * or expand replaces it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * The playlist loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * The playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Intent used to load a playlist.
     * @param c context.
     * @param filename the playlist filename.
     * @return the intent.
     */
    static Intent loadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, so a file of any age loads; without this
        // extra onHandleIntent would apply DEF_MAX_PLAYLIST_CACHE_AGE_MS.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads a {@link Playlist}.
     * @param filename the file to get the playlist from.
     * @param maxAgeMillisecs the maximum age of {@code filename}, in milliseconds.
     * If {@code maxAgeMillisecs} is not positive, age of the file is not checked. If the age of the file exceeds
     * {@code maxAgeMillisecs}, null is returned and {@link #status} is set to
     * {@link PlaylistStatus#STALE}. 
     * @return a {@link Playlist} that can be used to access the loaded contents, or null if something
     * went wrong.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        
        if (loader == null) {
            return null;
        }
        
        Playlist playlist = null;
        
        try {
            // The time is taken before loading, so time spent reading the file does not add to its
            // age.
            long timeNow = System.currentTimeMillis();

                // Cancellation and failure come back through the loader's flags, not an exception;
                // a cancelled load leaves status unchanged here, and onHandleIntent turns it into
                // CANCELLED_LOADING.
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    /*
                     * If maxAgeMillisecs is zero, age of the playlist item is not checked.
                     */
                    long ageOfFileMillisecs = timeNow - loader.timestamp;
                    // With the default 86,400,000 ms, a file stamped 90,000,000 ms ago is stale
                    // and one stamped 3,600,000 ms ago loads; a negative age, meaning a timestamp
                    // after timeNow, is also stale. A max age of zero or less skips both tests.
                    if ( 
                            (maxAgeMillisecs > 0) 
                            && (
                                    ageOfFileMillisecs < 0 
                                    || ageOfFileMillisecs > maxAgeMillisecs
                                    )
                            ) {
                        // Returns before getPlaylist, so a stale file never becomes a Playlist or
                        // reaches AudioService; onHandleIntent then broadcasts PLAYLIST_NOT_LOADED
                        // with status STALE.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file gets NOT_FOUND instead
            // of ERROR_LOADING; playlist stays null and a PLAYLIST_NOT_LOADED broadcast follows.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            /*
             * Loading error.
             */
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status rather than the field, so any context can query it even when no
     * service instance exists; it returns UNKNOWN when nothing is stored. The preference file name
     * must match the one in putStatus, and a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sp = c.getSharedPreferences(
                "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591583990_9ddf16ae8a.PlaylistManager", 
                Context.MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    
    /**
     * Gets the prefix for this class, including the dot (.) separator. 
     * @return the prefix.
     */
    public static String getPrefix() {
        // Same text as the preference file name and as the start of the action and broadcast
        // names.
        return "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591583990_9ddf16ae8a.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    public AudioplayerPlaylistManager() {
        // IntentService runs its single worker thread under this name and hands it the queued
        // intents one at a time, in arrival order.
        super("Audioplayer_1591583990_9ddf16ae8a_PlaylistManager");
    }

    /**
     * Wraps p in a new loader and saves it. A null p, a null or empty filename, or an IOException
     * from save ends as ERROR_SAVING with an error broadcast; success gives SAVED and a
     * PLAYLIST_SAVED broadcast. The wrapper sits in the loader field, and onDestroy leaves it
     * alone while status is SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean ok = false;
        
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            
            if (loader == null) {
                /*
                 * Technically should never happen.
                 */
                return;
            }
            
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Every status change goes through here so the field and the stored copy read by getStatus
     * stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591583990_9ddf16ae8a.PlaylistManager", 
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(name, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step or broadcast.
                spe.commit();
            }
        }
    }
    
    /**
     * Status comes from the field, so callers call setStatus first; filename and playlist id are
     * added only when non-null, so receivers must expect either extra to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as busy here and in isBusySaving, since an expand replaces currentPlaylist
     * and may end with a save.
     */
    static boolean isBusyLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isBusySaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader and expander jobs still pending or running are marked cancelled, except a loader
        // while status is SAVING, which is left unmarked.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored before the filename is checked, so isBusyLoading is true from the
            // moment the job starts.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the max-age extra uses the one-day default; loadIntent passes
                // 0, which disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_PLAYLIST_CACHE_AGE_MS);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so even a playlist that did load
                    // is dropped and reported as CANCELLED_LOADING if cancel arrived in time.
                    if (
                            cancelled 
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Stored before broadcasting so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Read into a local once, so the rest of this branch works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0, which is never a valid resource id, so a missing
                    // extra makes getStringArray throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = 
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
                    
                    Playlist expandedPlaylist = null;
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes the current playlist's id and description, and
                            // vendor, link, title and tags are copied to it below, while addTracks
                            // supplies the new entries.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.description);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                expander.vendor = playlist.vendor;
                                expander.link = playlist.link;
                                expander.title = playlist.title;
                                expander.tags = playlist.tags;
                                
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel during addTracks or build wins over a result, so nothing is
                    // broadcast, stored or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces
                        // currentPlaylist and is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread right after the expanded
                        // broadcast, so its SAVING, SAVED or ERROR_SAVING status overwrites
                        // EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; with none, or without a
                // filename, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Handled in onStartCommand, which sets the cancelled flag.
                 */
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before the superclass queues it, which is
     * how a cancel reaches a job already running on the worker. The cancel intent is still queued
     * by super and does nothing in onHandleIntent, and stopSelf leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
