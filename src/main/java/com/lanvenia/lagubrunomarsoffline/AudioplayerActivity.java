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

    static final String PLAYLIST_FILENAME = "Audioplayer_playlist.json";
    static final String PLAYLIST_ID = "Audioplayer/playlist_0";
    static final String RATINGS = "com.lanvenia.lagubrunomarsoffline.AudioplayerActivity.ratings";
    static final int MENU_TRACK_INFO = 1;
    static final int MENU_RATE = 2;

    String statsError;
    String ratingItemId;
    String ratingValue;
    String ratingTitle;
    String ratingText;
    String ratingNote;
    String ratingItemTitle;
    boolean ratingDialogRequested;
    /** The running read of a saved rating; a second Rate waits for it. */
    Thread ratingTask;

    final Handler handler = new Handler();
    Playlist playlist;
    AudioService audioService;
    private PlaylistAdapter adapter;
    private LocalBroadcastManager broadcastManager;
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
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
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio630070);
        recyclerView.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
        bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    /** Builds the list from the resource arrays through the playlist manager, which saves it. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = PLAYLIST_ID;
        AudioplayerPlaylistManager.setCurrentPlaylist(pe.build());
        Intent intent = new Intent(AudioplayerPlaylistManager.getPrefix() + "action.EXPAND", null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_track_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_track_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_track_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPAND, true);
        startService(intent);
    }

    class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else if (AudioplayerPlaylistManager.getCurrentPlaylist() != null) {
                playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    }

    @Override
    public void onTrackSelected(int index) {
        if (audioService == null || playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            if (item.type.isLiveStream()) {
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            menu.add(MENU_RATE, index, 0, R.string.audio_context_menu_rate);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        if (menuItem.getGroupId() == MENU_TRACK_INFO) {
            statsError = null;
            showDialog(3);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (StatsClient.fetch(item.uri, new AudioplayerActivity$16(AudioplayerActivity.this, item)) == null) {
                        handler.post(new AudioplayerActivity$19(AudioplayerActivity.this));
                    }
                }
            }).start();
        } else if (menuItem.getGroupId() == MENU_RATE && ratingTask == null) {
            showDialog(3);
            ratingTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    final UserRating rating;
                    try {
                        rating = readRating(item.id);
                    } catch (RuntimeException e) {
                        handler.post(new AudioplayerActivity$18(AudioplayerActivity.this, item));
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AudioplayerActivity$17(AudioplayerActivity.this, item).onResult(rating);
                        }
                    });
                }
            });
            ratingTask.start();
        }
        return true;
    }

    /** The saved rating of an item, or null when it has none; a damaged record throws. */
    UserRating readRating(String itemId) {
        SharedPreferences prefs = getSharedPreferences(RATINGS, MODE_PRIVATE);
        if (!prefs.contains(itemId + ".value")) {
            return null;
        }
        return new UserRating(prefs.getString(itemId + ".value", ""), prefs.getString(itemId + ".title", ""),
                prefs.getString(itemId + ".text", ""));
    }

    private void saveRating(Dialog dialog) {
        RatingBar value = (RatingBar) dialog.findViewById(R.id.rating_value);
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
            return new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.rate_track, ratingItemTitle))
                    .setView(v)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        outState.putString("RatingItemId", ratingItemId);
        outState.putString("RatingItemTitle", ratingItemTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        ratingItemId = savedInstanceState.getString("RatingItemId");
        ratingItemTitle = savedInstanceState.getString("RatingItemTitle");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Shows a live stream's listener stats; called from the stats thread. */
    static void access$3300(final AudioplayerActivity a, final AudioItem item, final ListenerStats stats) {
        a.handler.post(new Runnable() {
            @Override
            public void run() {
                a.removeDialog(3);
                String le = System.getProperty("line.separator");
                String text = (stats.getServerTitle().length() > 0 ? stats.getServerTitle() + le + le : "")
                        + a.getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + le
                        + a.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + le
                        + a.getString(R.string.metadata_peak_listeners, stats.peakListeners) + le
                        + a.getString(R.string.metadata_max_listeners, stats.maxListeners) + le
                        + a.getString(R.string.metadata_bitrate, stats.bitrate);
                new AlertDialog.Builder(a).setTitle(item.title).setMessage(text)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    /** Makes the rating fields safe to show: a missing part becomes empty. */
    static void access$5100(AudioplayerActivity a) {
        a.ratingValue = a.ratingValue != null ? a.ratingValue : "";
        a.ratingTitle = a.ratingTitle != null ? a.ratingTitle : "";
        a.ratingText = a.ratingText != null ? a.ratingText : "";
        a.ratingNote = a.ratingNote != null ? a.ratingNote : "";
    }

    /** Drops an earlier rating dialog so the next one is built for the new item. */
    static void access$5300(AudioplayerActivity a) {
        a.removeDialog(2);
    }

    /** The read of the saved rating is over: Rate can be asked again. */
    static void access$5500(AudioplayerActivity a) {
        a.ratingTask = null;
    }
}
