/*
 * Shows a playlist in a RecyclerView and plays a chosen track through a bound AudioService. On
 * create it listens for the playlist manager's local broadcasts and asks that manager to load the
 * saved playlist file. If the load fails, it builds the list from resource arrays and has the
 * manager save it. Any later loaded or expanded broadcast hands the manager's current playlist to
 * the adapter. A context menu offers listener stats for live streams, fetched on a worker thread,
 * and a rating dialog whose fields are read from private SharedPreferences off the main thread.
 * Both use managed dialogs: 3 for progress and 2 for rating.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The second player screen: its own tracks, played through AudioService, with live-stream
 * listener stats and track ratings kept on the device.
 */
public class AudioplayerActivity extends AndromoActivity implements PlaylistAdapter.Listener, PlaylistAdapter.ClickListener {

    /**
     * File the playlist is loaded from at start and saved to after it is built from resources.
     */
    static final String PLAYLIST_FILENAME = "Audioplayer_playlist.json";
    static final String PLAYLIST_ID = "Audioplayer/playlist_0";
    /**
     * SharedPreferences file for ratings; each item has three keys, so item "a1" stores
     * "a1.value", "a1.title" and "a1.text".
     */
    static final String RATINGS = "com.lanvenia.lagubrunomarsoffline.AudioplayerActivity.ratings";
    /**
     * Both values are used as context menu group ids, which onContextItemSelected compares to pick
     * the action, while the menu item id carries the track index.
     */
    static final int MENU_TRACK_INFO = 1;
    static final int MENU_RATE = 2;

    /**
     * Cleared before each stats request and set by StatsListener only for format and I/O errors.
     */
    String statsError;
    /**
     * Rating dialog state, filled by RatingOpener or EmptyRatingOpener before showDialog(2) and
     * read by onCreateDialog; only the item id and title are kept across recreation.
     */
    String ratingItemId;
    String ratingValue;
    String ratingTitle;
    String ratingText;
    String ratingNote;
    String ratingItemTitle;
    /**
     * Set just before showDialog(2) so onCreateDialog fills the fields once, then cleared there.
     */
    boolean ratingDialogRequested;
    /** The running read of a saved rating; a second Rate waits for it. */
    Thread ratingTask;

    /**
     * Created on the main thread, so runnables posted from the stats and rating threads run there
     * and may touch dialogs.
     */
    final Handler handler = new Handler();
    /**
     * Null until a playlist broadcast arrives; the track and menu handlers check it first.
     */
    Playlist playlist;
    /**
     * Set only while bound; null before the connection and after the service disconnects.
     */
    AudioService audioService;
    private PlaylistAdapter adapter;
    private LocalBroadcastManager broadcastManager;
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service object out of the binder so its methods can be called directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_activity_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The activity acts as the adapter's context and both of its listeners; rows appear only
        // after setPlaylist.
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio630070);
        recyclerView.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Covers all three outcomes of load and expand requests; registered before the load starts
        // so the reply is not missed.
        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // The load runs in the playlist manager service and answers with one of the broadcasts
        // registered above.
        startService(AudioplayerPlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
        // BIND_AUTO_CREATE creates the service if needed; tracks cannot be played until
        // onServiceConnected sets audioService.
        bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Undoes the registration and binding made in onCreate.
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /** Builds the list from the resource arrays through the playlist manager, which saves it. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = PLAYLIST_ID;
        // The built playlist becomes current at once, before the service fills it from the
        // resource arrays.
        AudioplayerPlaylistManager.setCurrentPlaylist(pe.build());
        Intent intent = new Intent(AudioplayerPlaylistManager.getPrefix() + "action.EXPAND", null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_track_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_track_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_track_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Saving means the next load finds the file, so the expand step runs only when no saved
        // list exists.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPAND, true);
        startService(intent);
    }

    class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // A failed load means there is no saved list yet, so one is built from resources.
                expandPlaylist();
            } else if (AudioplayerPlaylistManager.getCurrentPlaylist() != null) {
                // Loaded and expanded broadcasts both take the manager's current playlist; a null
                // one leaves the list unchanged.
                playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Ignored until the service is bound and a playlist has arrived, and for an index outside
        // the list.
        if (audioService == null || playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The index is set on the playlist and also sent in the play intent, and the service's
        // retry count starts again at 0 for this choice.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        // Redraws every row after the current index changes.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Only live streams get the stats entry; every item can be rated.
            if (item.type.isLiveStream()) {
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            menu.add(MENU_RATE, index, 0, R.string.audio_context_menu_rate);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id is the track index stored by onCreateTrackContextMenu.
        final AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        if (menuItem.getGroupId() == MENU_TRACK_INFO) {
            statsError = null;
            // Progress dialog 3 stays up until showStats or StatsFailure removes it.
            showDialog(3);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A null result from fetch counts as failure and posts StatsFailure; otherwise
                    // results come through StatsListener.
                    if (StatsClient.fetch(item.uri, new StatsListener(item)) == null) {
                        handler.post(new StatsFailure());
                    }
                }
            }).start();
        } else if (menuItem.getGroupId() == MENU_RATE && ratingTask == null) {
            showDialog(3);
            // The saved rating is read on this worker thread; both outcomes are posted to the main
            // thread, where the dialogs are changed.
            ratingTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    final UserRating rating;
                    try {
                        rating = readRating(item.id);
                    } catch (RuntimeException e) {
                        // A damaged record still opens the dialog, with every field blank.
                        handler.post(new EmptyRatingOpener(item));
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new RatingOpener(item).onResult(rating);
                        }
                    });
                }
            });
            ratingTask.start();
        }
        // The selection counts as handled for both groups, even when a Rate was dropped.
        return true;
    }

    /** The saved rating of an item, or null when it has none; a damaged record throws. */
    UserRating readRating(String itemId) {
        SharedPreferences prefs = getSharedPreferences(RATINGS, MODE_PRIVATE);
        // The value key marks a saved rating; a missing title or text reads as empty.
        if (!prefs.contains(itemId + ".value")) {
            return null;
        }
        return new UserRating(prefs.getString(itemId + ".value", ""), prefs.getString(itemId + ".title", ""),
                prefs.getString(itemId + ".text", ""));
    }

    /**
     * Stores the dialog's stars, title and text under the key prefix of ratingItemId, the id kept
     * across recreation.
     */
    private void saveRating(Dialog dialog) {
        RatingBar value = (RatingBar) dialog.findViewById(R.id.rating_value);
        // Stars are stored as a whole number string, so 3.5 becomes "3"; commit writes before the
        // toast is shown.
        getSharedPreferences(RATINGS, MODE_PRIVATE).edit()
                .putString(ratingItemId + ".value", String.valueOf((int) value.getRating()))
                .putString(ratingItemId + ".title", textOf(dialog, R.id.rating_title))
                .putString(ratingItemId + ".text", textOf(dialog, R.id.rating_text))
                .commit();
        Toast.makeText(this, R.string.rating_saved, Toast.LENGTH_SHORT).show();
    }

    private static String textOf(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the one indeterminate progress dialog shared by the stats and rating reads.
        if (id == 3) {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            return pd;
        }
        if (id == 2) {
            final View v = getLayoutInflater().inflate(R.layout.audio_rating_dialog, null);
            // filled only when asked for; a dialog restored after recreation keeps what was typed
            if (ratingDialogRequested) {
                ratingDialogRequested = false;
                ((RatingBar) v.findViewById(R.id.rating_value)).setRating(ratingValue.matches("\\d+") ? Integer.parseInt(ratingValue) : 0);
                ((EditText) v.findViewById(R.id.rating_title)).setText(ratingTitle);
                ((EditText) v.findViewById(R.id.rating_text)).setText(ratingText);
                ((EditText) v.findViewById(R.id.rating_note)).setText(ratingNote);
            }
            // The title comes from ratingItemTitle, which onRestoreInstanceState sets again after
            // recreation.
            return new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.rate_track, ratingItemTitle))
                    .setView(v)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the fields from the shown dialog, so text typed after a
                            // recreation is saved too.
                            saveRating((Dialog) dialog);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id and title are kept; saveRating and the dialog title need them when the
        // dialog is rebuilt.
        outState.putString("RatingItemId", ratingItemId);
        outState.putString("RatingItemTitle", ratingItemTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Set before super, because super's restore rebuilds managed dialogs through
        // onCreateDialog, which needs the title.
        ratingItemId = savedInstanceState.getString("RatingItemId");
        ratingItemTitle = savedInstanceState.getString("RatingItemTitle");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Shows a live stream's listener stats; called from the stats thread. */
    void showStats(final AudioItem item, final ListenerStats stats) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed first, on the main thread, before the stats
                // dialog opens.
                removeDialog(3);
                String le = System.getProperty("line.separator");
                // An empty server title is left out; otherwise it heads the text with a blank line
                // after it, and any non-zero online value reads as online.
                String text = (stats.getServerTitle().length() > 0 ? stats.getServerTitle() + le + le : "")
                        + getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + le
                        + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + le
                        + getString(R.string.metadata_peak_listeners, stats.peakListeners) + le
                        + getString(R.string.metadata_max_listeners, stats.maxListeners) + le
                        + getString(R.string.metadata_bitrate, stats.bitrate);
                // Built and shown directly, so it is not a managed dialog and is not rebuilt after
                // recreation.
                new AlertDialog.Builder(AudioplayerActivity.this).setTitle(item.title).setMessage(text)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    /** Makes the rating fields safe to show: a missing part becomes empty. */
    void fillMissingRatingFields() {
        ratingValue = ratingValue != null ? ratingValue : "";
        ratingTitle = ratingTitle != null ? ratingTitle : "";
        ratingText = ratingText != null ? ratingText : "";
        ratingNote = ratingNote != null ? ratingNote : "";
    }

    /** Drops an earlier rating dialog so the next one is built for the new item. */
    void removeRatingDialog() {
        removeDialog(2);
    }

    /** The read of the saved rating is over: Rate can be asked again. */
    void endRatingTask() {
        ratingTask = null;
    }

    /**
     * Hands one item's stats to showStats, which does the posting to the main thread.
     */
    final class StatsListener implements StatsClient.Listener {

        final AudioItem item;

        StatsListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onStats(ListenerStats stats) {
            showStats(item, stats);
        }

        @Override
        public final void onError(String message, int code) {
            // Only format and I/O errors record the message; other error codes are ignored.
            if (code == StatsClient.ERROR_FORMAT || code == StatsClient.ERROR_IO) {
                statsError = message;
            }
        }
    }

    /**
     * Runs on the main thread with the result of readRating, where null means no rating is saved.
     */
    final class RatingOpener implements UserRatingCallback {

        final AudioItem item;

        RatingOpener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onResult(UserRating userRating) {
            removeDialog(3);
            // Removing dialog 2 makes showDialog build a new one for this item instead of showing
            // the previous item's dialog.
            removeRatingDialog();
            ratingItemId = item.id;
            if (userRating != null) {
                ratingValue = userRating.value;
                ratingTitle = userRating.title;
                ratingText = userRating.text;
            } else {
                ratingValue = "";
                ratingTitle = "";
                ratingText = "";
            }
            // The note is not stored, so it always starts blank.
            ratingNote = "";
            ratingItemTitle = item.title;
            fillMissingRatingFields();
            // Must be set before showDialog so the newly built dialog gets these values.
            ratingDialogRequested = true;
            // Frees Rate for the next request before the dialog opens.
            endRatingTask();
            showDialog(2);
        }
    }

    /**
     * Opens the rating dialog blank when reading the saved rating threw, and frees Rate again.
     */
    final class EmptyRatingOpener implements Runnable {

        final AudioItem item;

        EmptyRatingOpener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            removeDialog(3);
            removeRatingDialog();
            endRatingTask();
            ratingItemId = item.id;
            ratingValue = "";
            ratingTitle = "";
            ratingText = "";
            ratingNote = "";
            ratingItemTitle = item.title;
            fillMissingRatingFields();
            ratingDialogRequested = true;
            showDialog(2);
        }
    }

    /**
     * Posted from the stats thread when fetch returns null.
     */
    final class StatsFailure implements Runnable {

        @Override
        public final void run() {
            // Closes dialog 3 so it does not stay open after the failure.
            removeDialog(3);
            Toast.makeText(AudioplayerActivity.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
