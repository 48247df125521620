/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every state change goes both to a volatile
 * field and to SharedPreferences, so the static helpers can read the last status from any context
 * without binding to the service. The static currentPlaylist links the steps: a load stores it,
 * and a later expand or save reads it, so a load must come first. A cancel request arrives through
 * onStartCommand on the main thread and sets the volatile flags and worker states that
 * onHandleIntent checks after each long step.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous
 * load/save/expand tasks in a service on a separate handler thread.
 */
public class Audioplayer_1591584244_fdecb0222e_PlaylistManager extends IntentService {
    /**
     * Every request action and broadcast action below begins with this prefix, which
     * getActionPrefix exposes so receivers can match them.
     */
    private static final String ACTION_PREFIX =
            "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591584244_fdecb0222e.PlaylistManager.";
    /**
     * SharedPreferences file name; in this code it holds only the STATUS key, written as an enum
     * name.
     */
    private static final String PREFS_NAME =
            "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591584244_fdecb0222e.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD =
            "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591584244_fdecb0222e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591584244_fdecb0222e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591584244_fdecb0222e.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591584244_fdecb0222e.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED =
            "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591584244_fdecb0222e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591584244_fdecb0222e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591584244_fdecb0222e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591584244_fdecb0222e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.lanvenia.lagubrunomarsoffline.Audioplayer_1591584244_fdecb0222e.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a shorter namespace than the actions, so senders and receivers must use exactly
     * these keys.
     */
    private static final String EXTRA_FILENAME =
            "com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static so that a loaded playlist outlives this service instance, which IntentService stops
     * once its queue is empty; a later expand or save runs in a new instance and still finds it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These four are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an {@link Intent} with the {@link #ACTION_LOAD ACTION_LOAD} action pre-configured for
     * starting a PlaylistManager service to load the playlist.
     *
     * @param context The application context.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the staleness check, so any successfully read
        // playlist is accepted regardless of its timestamp.
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1591584244_fdecb0222e_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

	public Audioplayer_1591584244_fdecb0222e_PlaylistManager() {
		super("Audioplayer_1591584244_fdecb0222e_PlaylistManager");
	}

    /**
     * Loads the playlist stored in the given file.
     * A positive maximum age rejects a playlist older than that age as stale.
     *
     * @param filename The playlist filename.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the playlist is stale, missing, unreadable or cancelled; the status
        // written along the way tells the caller which case happened.
        Playlist pl = null;
        // Create a new playlist loader.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before reading, so the time spent loading does not count toward
            // the playlist's age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long persistedAge = now - loader.timestamp;
                // A timestamp in the future gives a negative age and also counts as stale; for
                // example, with a max age of 86,400,000 ms and a file saved two days ago, the age
                // is 172,800,000 ms, so the status becomes STALE and null is returned.
                if (maxAgeMillisecs > 0L && (persistedAge < 0L || persistedAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return pl;
                }
                pl = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist here, before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(pl);
            } else if (loader.hasFailed()) {
                // A cancelled loader sets no status here, so the status stays LOADING until
                // onHandleIntent detects the cancel and records CANCELLED_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            pl = null;
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            e.printStackTrace();
            pl = null;
        }

        return pl;
    }

	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = c.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(STATUS)) {
			// The stored enum name is mapped back with valueOf; with no stored value the result is
			// UNKNOWN.
			s = PlaylistStatus.valueOf(sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Playlist to save.
        if (playlist == null || filename == null || "".equals(filename)) {
            // A null or empty filename is reported as ERROR_SAVING, and the error broadcast
            // carries that status.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the wrapper in the shared field lets onDestroy see it, and onDestroy leaves it
        // running while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            e.printStackTrace();
        }
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.putString(key, value.name()).commit();
            }
        }
    }

    /**
     * Broadcasts read the status field, so every path calls this before broadcasting to send the
     * current state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Broadcasts to {@link #ACTION_ERROR} action
     * to notify a failed operation.
     *
     * @param filename   The name of the playlist file, if known.
     * @param playlistId The playlist id, if known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the failure reason from this extra, for example NOT_FOUND,
        // CANCELLED_LOADING or ERROR_EXPANDING.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcasts to {@link #ACTION_PLAYLIST_EXPANDED} action
     * to notify a successful operation.
     *
     * @param expandedPlaylist The expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before the broadcast, so a receiver calling
        // getCurrentPlaylist gets the expanded version that matches the id.
        setCurrentPlaylist(expandedPlaylist);
        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcasts to {@link #ACTION_PLAYLIST_SAVED} action
     * to notify a successful operation.
     *
     * @param filename The name of file on device storing the playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * These helpers read the persisted status, not the service field, so they report the last
     * status written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
	public void onCreate() {
		super.onCreate();
    	// IntentService runs onCreate before any onHandleIntent call, so the manager exists before
    	// the first broadcast.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Cancels a pending or running load (unless saving) or expansion, then destroys the service.
     */
	@Override
    public void onDestroy() {
        // A save is never interrupted here; only a load, or an expansion, is marked as cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	/**
	* Handles the load, expand and save actions on the worker thread.
	*
	* @param intent The data to work on in the thread.
	*/
	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
    	String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
            // The status is set before the filename is checked, so isLoadingOrExpanding returns
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day, used only when the extra is absent; createLoadIntent always sets 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            // With a missing filename no load is attempted; the error broadcast carries
            // ERROR_LOADING and no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist pl = loadPlaylist(filename, maxAge);
            // A cancel can arrive while the load runs, so the service flag and both worker states
            // are checked after it returns, and cancellation overrides any loaded result.
            if (cancelled ||
                    loader != null && loader.isCancelled() ||
                    expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result covers the STALE, NOT_FOUND and ERROR_LOADING cases; the status extra
            // tells receivers which one applies.
            if (pl == null) {
                // Broadcast to ACTION_PLAYLIST_NOT_LOADED
                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(i);
                return;
            }
            // Broadcast to ACTION_PLAYLIST_LOADED action.
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The result is stored in the shared playlist before the broadcast, so receivers can
            // get it through getCurrentPlaylist using the id sent.
            setCurrentPlaylist(pl);
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            this.broadcastManager.sendBroadcast(i);

        } else if (ACTION_EXPAND.equals(action)) {
            // Expanding works on the playlist left by an earlier load or expansion; without one
            // the request fails at once.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist pl = getCurrentPlaylist();
            String playlistId = null;
            if (pl != null) {
                playlistId = pl.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Each resource id defaults to 0 when its extra is absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving afterwards needs a non-empty filename and the flag set; a null filename
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A cancel received before the expander is built ends the request before any resources
            // are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;

            } else if (pl != null) {
                Resources res = this.getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                    if (expander != null) {
                        // Build the track arrays from the resources.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The playback state is copied across, so the rebuilt playlist keeps the
                        // same current track, shuffle, repeat and position.
                        expander.currentTrack = pl.currentTrack;
                        expander.shuffleMode = pl.shuffleMode;
                        expander.repeatMode = pl.repeatMode;
                        expander.position = pl.position;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Catches a cancel that arrived while the tracks were being built; it takes precedence
            // over a built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is updated first, then receivers are told, then the optional save
                // runs and replaces the EXPANDED status with SAVED or ERROR_SAVING.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again after it checks its inputs, or sets ERROR_SAVING if
            // the playlist or filename is missing.
            setStatus(PlaylistStatus.SAVING);
            Playlist pl = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(pl, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check the intent
   		if (intent != null) {
			// This runs on the main thread, so a cancel can reach a load or expansion that the
			// worker thread is still running; the flags set here are read by onHandleIntent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
        // The intent, including a cancel, is still queued by IntentService; onHandleIntent does
        // nothing for the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

}
