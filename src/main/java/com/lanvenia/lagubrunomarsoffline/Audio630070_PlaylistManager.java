/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * reporting each outcome by local broadcast and by a status stored in shared preferences.
 * onHandleIntent picks the job from the intent action. Load reads a file through a PlaylistLoader
 * and applies an age check. Expand builds a new playlist from four string-array resources plus the
 * metadata of the static currentPlaylist. Save writes currentPlaylist to a file. Every step goes
 * through setStatus, so static helpers such as readStatus can report progress to other components
 * without a service instance, while cancel intents are caught early in onStartCommand on the main
 * thread.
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

// an IntentService, doing its work on a separate background thread
public class Audio630070_PlaylistManager extends IntentService {

    /**
     * Base for action, broadcast and preference names; extras use EXTRA_PREFIX instead.
     */
    private final static String PACKAGE_PREFIX = "com.lanvenia.lagubrunomarsoffline.Audio630070.";
    /**
     * Actions therefore read like PACKAGE_PREFIX + "PlaylistManager.action.LOAD".
     */
    private final static String SERVICE_ACTION_PREFIX = PACKAGE_PREFIX
            + "PlaylistManager.";
    // extras use a prefix without the "Audio630070." part
    private final static String EXTRA_PREFIX = "com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.";

    /**
     * Added to every broadcast sent here, so a receiver's IntentFilter must also list this
     * category for the broadcast to match.
     */
    private final static String SERVICE_CATEGORY = Intent.CATEGORY_DEFAULT;

    /**
     * Container of  playlist (after load or expand).
     */
    private static Playlist currentPlaylist = null;

    /**
     * Used to broadcast intents after completion of background task.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * stores current playlist loader and expander tasks
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * current load, expand or save status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and read by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * Possible playlist actions and their associated string values.
     */
    public final static String ACTION_CANCEL = SERVICE_ACTION_PREFIX + "action.CANCEL";
    public final static String ACTION_LOAD = SERVICE_ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = SERVICE_ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = SERVICE_ACTION_PREFIX + "action.SAVE";

    /**
     * Possible playlist extras and their associated string values.
     */
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read only when the filename extra is not the empty string; a null filename still reads it,
     * and the later save then ends in ERROR_SAVING.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Zero or negative disables the age check; when absent, onHandleIntent falls back to
     * MILLISECS_PER_DAY.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * These four extras are string-array resource ids used by expand; a missing extra reads as 0.
     */
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Default broadcast actions
     */
    public final static String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX
            + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX
            + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX
            + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX
            + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = PACKAGE_PREFIX
            + "PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast extras
     */
    public final static String BROADCAST_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * BROADCAST_EXTRA_FILENAME has the same value as EXTRA_FILENAME, so the saved broadcast, which
     * uses EXTRA_FILENAME, is read with the same key.
     */
    public final static String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Holds a PlaylistStatus name on the error and not-loaded broadcasts.
     */
    public final static String BROADCAST_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Other constants.
     */
    public final static long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
    /**
     * Name of the preferences file; the status itself is kept under the key "STATUS".
     */
    private static final String SHARED_PREF_KEY = PACKAGE_PREFIX + "PlaylistManager";

    /**
     * The string names the worker thread.
     */
    public Audio630070_PlaylistManager() {
        super("Audio630070_PlaylistManager");
    }

    /**
     * Utility to create an {@link Intent} to start this service to load the playlist file at the
     * input filename, without a maximum age check.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent, so it reaches this service whatever filters exist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio630070_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 makes loadPlaylist skip the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load an already existing playlist.
     *
     * @return a {@link Playlist} object, or null if a problem occured or app closed, or the
     * playlist was stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null on every path except a fresh load.
        Playlist newPlaylist = null;

        // load the playlist, if it is not stale.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the read so the age is measured from when loading began.
                long thisTimeMillis = System.currentTimeMillis();
                // read time stamp
                loader.load(this, filename);
                // If there has been a problem, or the app stopped, there is nothing to do
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled loader returns null without a new status, leaving LOADING until
                    // onHandleIntent records CANCELLED_LOADING.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    long ageMillis = thisTimeMillis - loader.timestamp;
                    // Example: timestamp two days old gives ageMillis 172,800,000; with
                    // maxAgeMillis 86,400,000 that exceeds the limit, so STALE and null. A
                    // timestamp in the future gives a negative age and is also stale unless the
                    // check is off.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Cache the new playlist for other components
                    AudioService.cachePlaylist(newPlaylist);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return newPlaylist;
    }

    /**
     * Returns the last status written by any instance, or UNKNOWN when none was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus name.
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return SERVICE_ACTION_PREFIX;
    }

    /**
     * Sets the playlist shared with other components.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets another component supply the playlist that expand and save act on.
        currentPlaylist = playlist;

    }

    /**
     * Writes the playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty arguments fail at once; broadcastError omits the filename extra when it is
        // null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field, which is why onDestroy leaves it alone while status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached only after an IOException, since success returns early.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets local and persistent states.
     */
    private void setStatus(PlaylistStatus status) {
        // Kept both in memory, for the broadcast extras, and in preferences, for the static query
        // helpers.
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Notifies clients that the playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(SERVICE_CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * saves parameter that will persist when activity restarts.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Notifies clients of an error, with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(SERVICE_CATEGORY);
        // Takes the status from the field, so callers call setStatus before broadcastError.
        intent.putExtra(BROADCAST_EXTRA_STATUS,
                status.name());
        if (filename != null) {
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * All these helpers read the persisted value, not the live field, so they reflect whatever was
     * last committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = readStatus(context);
        return loadStatus == PlaylistStatus.LOADING
                || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus saveStatus = readStatus(context);
        return saveStatus == PlaylistStatus.SAVING
                || saveStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so broadcastManager is set
        // before any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop working on load or expand tasks.
        if (status != PlaylistStatus.SAVING) { // do not stop the loader when saving
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state
                        = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // The expander is cancelled whatever the status, so an expand is abandoned when the
            // service is destroyed.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle asynchronous tasks in the background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) { // LOAD a saved playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent sends 0 to turn
                // the check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over a loaded result; a cancelled expander from an earlier
                // expand on this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null &&    expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Send success broadcast intent with the filename and playlist ID.
                        Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(SERVICE_CATEGORY);
                        // Cache or update latest playlist for other components
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
                                playlist.id);
                        // Sends the broadcast
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else { // playlist not found, failed to load, or was stale
                    // The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING, or
                    // still LOADING if the loader was cancelled.
                    Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(SERVICE_CATEGORY);
                    broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS,
                            status.name());
                    broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // generate a playlist from list of resources.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Expand needs a playlist already loaded or set; without one it ends in
                // ERROR_EXPANDING with no id.
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // 0 is not a valid resource id, so a missing extra makes the matching
                    // getStringArray call below throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean isSaveAfterExpanding = false;
                    if (! "".equals(filename)) {
                        isSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;

                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes id and name here and the other metadata below, so
                            // the built playlist keeps the source playlist's details.
                            expander = new Playlist.PlaylistExpander
                                    (currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                expander.description
                                        = currentPlaylist.description;
                                expander.category
                                        = currentPlaylist.category;
                                expander.author
                                        = currentPlaylist.author;
                                expander.imageName
                                        = currentPlaylist.imageName;

                                // Arguments go as files, titles, descriptions, trackTypes, an
                                // order different from how the arrays are fetched.
                                playlist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel intent arriving during addTracks shows up here as a cancelled
                    // expander.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Send success broadcast intent with the playlist ID.
                            Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(SERVICE_CATEGORY);
                            // Cache or update latest playlist
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            // Sends the broadcast
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the expanded broadcast, so the status moves EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (isSaveAfterExpanding) {
                            savePlaylist(playlist, filename);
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
                // Also set inside savePlaylist; here it marks the save before the filename is
                // checked.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared playlist; if none is set, savePlaylist records ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Handles cancel requests as soon as they arrive, before queued work.
     */
    @Override
        public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel running load and expand tasks
        if (intent != null) {
            // onStartCommand runs on the main thread as each intent arrives, possibly while the
            // worker is mid-task, so cancellation takes effect before queued work reaches
            // onHandleIntent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state
                            = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests the service stop, which leads to onDestroy cancelling the remaining
                // tasks.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super and later reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
