/*
 * Runs one set of tests against each of three playlist manager services that share an intent
 * protocol. Actions and broadcasts are named from a per-manager prefix, and extras from one common
 * prefix. Each parameter row supplies the service class, that prefix, and accessors for the
 * manager's current playlist and stored status, so the test bodies stay the same. setUp builds a
 * fresh Host, clears the current playlist and records the five broadcast kinds. send starts the
 * service and settles, so the manager has finished and broadcast before the assertions read the
 * last received intent.
 */
package com.lanvenia.lagubrunomarsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The three playlist managers, each through its own intents and broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Every extra key starts with this prefix, whatever the manager; only the action and broadcast
     * names differ between managers.
     */
    static final String EXTRA = "com.lanvenia.lagubrunomarsoffline.PlaylistManager.extra.";
    /**
     * Lives in the app's private files; save, load and writeFile all use it.
     */
    static final String FILE = "test_playlist.json";

    /**
     * The service class that send addresses by component.
     */
    final Class<? extends android.app.Service> cls;
    /**
     * Followed by "action." for requests and by "broadcast." for replies.
     */
    final String prefix;
    /**
     * These reach each manager's static current playlist, which persists between tests unless
     * setUp clears it.
     */
    final Consumer<Playlist> setCurrent;
    final Supplier<Playlist> getCurrent;
    /**
     * The managers' status readers take a ContextWrapper, hence the casts in the parameter rows.
     */
    final Function<Context, PlaylistStatus> status;

    Host host;
    /**
     * Receives every matching broadcast in arrival order; last() checks only the newest one.
     */
    final List<Intent> received = new ArrayList<>();

    /**
     * The name argument is not kept; the runner uses it only to label each test through "{0}".
     */
    public PlaylistManagersTest(String name, Class<? extends android.app.Service> cls, String prefix, Consumer<Playlist> setCurrent,
                                Supplier<Playlist> getCurrent, Function<Context, PlaylistStatus> status) {
        this.cls = cls;
        this.prefix = prefix;
        this.setCurrent = setCurrent;
        this.getCurrent = getCurrent;
        this.status = status;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The three rows differ only in class and method names; for example, the Audioplayer
        // manager's prefix and status come from getPrefix and getStatus rather than
        // getActionPrefix and readStatus.
        return Arrays.asList(
                new Object[]{"Audio630070", Audio630070_PlaylistManager.class, Audio630070_PlaylistManager.getActionPrefix(),
                        (Consumer<Playlist>) Audio630070_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio630070_PlaylistManager::getCurrentPlaylist,
                        (Function<Context, PlaylistStatus>) c -> Audio630070_PlaylistManager.readStatus((android.content.ContextWrapper) c)},
                new Object[]{"Audioplayer", AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getPrefix(),
                        (Consumer<Playlist>) AudioplayerPlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) AudioplayerPlaylistManager::getCurrentPlaylist,
                        (Function<Context, PlaylistStatus>) c -> AudioplayerPlaylistManager.getStatus((android.content.ContextWrapper) c)},
                new Object[]{"Audioplayer_1591584244", Audioplayer_1591584244_fdecb0222e_PlaylistManager.class,
                        Audioplayer_1591584244_fdecb0222e_PlaylistManager.getActionPrefix(),
                        (Consumer<Playlist>) Audioplayer_1591584244_fdecb0222e_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1591584244_fdecb0222e_PlaylistManager::getCurrentPlaylist,
                        (Function<Context, PlaylistStatus>) c -> Audioplayer_1591584244_fdecb0222e_PlaylistManager.readStatus((android.content.ContextWrapper) c)});
    }

    @Before
    public void setUp() {
        host = new Host();
        // Without this, a playlist set by an earlier test or parameter row would still be current.
        setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        // A filter matches only when every category of an incoming intent is listed in it, so
        // broadcasts carrying the default category need this entry.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Registered on the instance Host has just reset, so this receiver is the only one from
        // this test.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private void send(String action, Intent extras) {
        // The explicit component lets Host map the intent to the service class, and the non-null
        // action makes Host deliver it to onStartCommand instead of skipping it as a bind.
        host.app.startService(new Intent(prefix + "action." + action, null, host.app, cls).putExtras(extras));
        // Settling also waits for IntentService worker loopers, so the manager's broadcast has
        // been received when this returns.
        host.settle();
    }

    private Intent last(String broadcast) {
        // Throws IndexOutOfBoundsException when nothing was received.
        Intent i = received.get(received.size() - 1);
        assertEquals(prefix + "broadcast." + broadcast, i.getAction());
        return i;
    }

    private Playlist expanded() {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(host.app);
        pe.name = "Audio630070/playlist_0";
        // The result has five tracks and the id "Audio630070/playlist_0", from which the
        // playlist's folder is taken.
        return pe.setTracks(host.app, R.array.Audio630070_track_files, R.array.Audio630070_track_titles,
                R.array.Audio630070_track_descriptions, R.array.Audio630070_track_types).build();
    }

    private Intent load(long maxAge) {
        // The max age is sent in milliseconds alongside the file name.
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private void writeFile(String text) throws Exception {
        // MODE_PRIVATE replaces any existing file, so each call leaves exactly the given text.
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void saveThenLoadFreshGivesTheWholeList() {
        Playlist p = expanded();
        // Index, repeat mode and player state are set so that the load can be checked for
        // restoring them.
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.playerState = AudioService.PlaybackState.Paused;
        setCurrent.accept(p);
        send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.apply(host.app));

        // Cleared so that after the load, the current playlist can only be the one read from the
        // file.
        setCurrent.accept(null);
        // The file was written moments earlier, well inside a 60,000 ms (one minute) max age, so
        // the expected status is FRESH.
        send("LOAD", load(60000));
        assertEquals(p.id, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getCurrent.get();
        // matches also compares the current index, so this proves index 2 survived the round trip.
        assertTrue(loaded.matches(p));
        // The folder is the part of the id before the slash.
        assertEquals("Audio630070", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals("https://www.example.com/audio/track4.mp3", loaded.getUri(3));
        assertEquals(PlaylistStatus.FRESH, status.apply(host.app));
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStale() throws Exception {
        // The timestamp is 90,000,000 ms (25 hours) old against a max age of 86,400,000 ms (24
        // hours), so the file is one hour past the limit.
        writeFile("{\"timestamp\":" + (System.currentTimeMillis() - 90000000L) + ",\"playlist\":"
                + expanded().toJson() + "}");
        send("LOAD", load(86400000L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // Deleted so that the file is certainly absent.
        new File(host.app.getFilesDir(), FILE).delete();
        send("LOAD", load(0));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfABrokenFileIsAnErrorLoading() throws Exception {
        // Truncated JSON makes parsing fail, which is reported as ERROR_LOADING rather than
        // NOT_FOUND.
        writeFile("{\"timestamp\":1,\"playlist\":[");
        send("LOAD", load(0));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadWithoutAFileNameIsAnError() {
        // With no file name, the reply is an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        send("LOAD", new Intent());
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(host.app);
        pe.name = "Audio630070/playlist_0";
        // The current playlist has a name but no tracks; the expand fills it from the array
        // resources given as extras.
        setCurrent.accept(pe.build());
        send("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio630070_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio630070_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio630070_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio630070_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // PLAYLIST_EXPANDED arrives first and PLAYLIST_SAVED last, because SAVE_AFTER_EXPANDING is
        // set.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        last("PLAYLIST_SAVED");
        Playlist p = getCurrent.get();
        assertEquals(5, p.size());
        assertEquals("Track 2", p.getItem(1).title);
        assertTrue(p.getItem(3).isDownloadable());
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        assertFalse(Audio630070_PlaylistManager.isExpanding(host.app));

        // the audio service is handed the expanded list, so a play by its id finds the tracks
        AudioServiceTest.registerMedia();
        // Plays index 1 of the expanded list by its id, so this succeeds only if the audio service
        // can find that list.
        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, p.id).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        host.settle();
        assertEquals("Track 2", host.service(AudioService.class).getNowPlayingText());
    }

    @Test
    public void expandWithoutAListIsAnErrorExpanding() {
        // No array resources are given and setUp has cleared the current list, so there is nothing
        // to expand.
        send("EXPAND", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        // The failure is also kept as the manager's status, not only broadcast.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status.apply(host.app));
    }

    @Test
    public void saveWithoutAListOrANameIsAnErrorSaving() {
        // The first save has a file name but no current list; the second, below, has a list but no
        // file name; both fail with ERROR_SAVING.
        send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        setCurrent.accept(expanded());
        send("SAVE", new Intent());
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelMakesALaterLoadReportCancelled() throws Exception {
        // A valid, current file, so the outcome of the load depends on the earlier cancel rather
        // than on a missing or broken file.
        writeFile("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":" + expanded().toJson() + "}");
        // The cancel is sent while nothing is running; the next load still reports
        // CANCELLED_LOADING as an ERROR broadcast and leaves no current playlist.
        send("CANCEL", new Intent());
        send("LOAD", load(0));
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(getCurrent.get());
    }
}
