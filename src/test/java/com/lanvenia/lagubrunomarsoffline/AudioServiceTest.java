/*
 * Tests AudioService by sending it intents and reading its getters and the local broadcasts it
 * sends. Every test starts with two-second media, a fresh service and a five-track list built from
 * the Audio630070 resource arrays. The service's static playlist registry is emptied so earlier
 * tests leave nothing behind. One receiver keeps every broadcast in order and also collects the
 * state names from state-change broadcasts.
 */
package com.lanvenia.lagubrunomarsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** AudioService driven by its intents, observed through its broadcasts and getters. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    Host host;
    AudioService service;
    Playlist list;
    /**
     * Holds state names in arrival order, compared as a whole string, e.g. "[Preparing, Playing]".
     */
    final List<String> states = new ArrayList<>();
    final List<Intent> received = new ArrayList<>();

    /** Every track lasts two seconds. */
    static void registerMedia() {
        // Robolectric's MediaInfo takes a duration and a preparation delay: every source lasts
        // 2000 ms and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Before
    public void setUp() {
        registerMedia();
        host = new Host();
        service = host.service(AudioService.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(host.app);
        pe.name = "Audio630070/playlist_0";
        // Built from four parallel resource arrays of files, titles, descriptions and types. Index
        // 0 is "Track 1" and index 4 is "Radio", a streamed item.
        list = pe.setTracks(host.app, R.array.Audio630070_track_files, R.array.Audio630070_track_titles,
                R.array.Audio630070_track_descriptions, R.array.Audio630070_track_types).build();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AudioService.class, "playlists")).clear();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                }
            }
        }, filter);
    }

    private void send(String action, int index) {
        // The index is always attached; tests pass -1 for actions that act on the current track.
        host.app.startService(new Intent(action, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        host.settle();
    }

    private void play(int index) {
        // The playlist is set before every play, so each play targets this test's list.
        service.setPlaylist(list);
        send(AudioService.ACTION_PLAY, index);
    }

    /**
     * Returns the extra from the last broadcast with this action, or null when none arrived.
     */
    private String lastOf(String action, String extra) {
        String value = null;
        for (Intent i : received) {
            if (action.equals(i.getAction())) {
                value = i.getStringExtra(extra);
            }
        }
        return value;
    }

    @Test
    public void playPauseResumeSeekStop() {
        play(1);
        // A play sends Preparing, then Playing. Pause and a second play add Paused and Playing.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Track 2", lastOf(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertTrue(service.isPlaying() && service.isTrackLoaded() && !service.isStreaming());
        assertEquals(2000, service.getDuration());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);

        host.advance(500);
        assertTrue(service.getCurrentPosition() >= 500);
        send(AudioService.ACTION_PAUSE, -1);
        assertTrue(service.isPaused());
        send(AudioService.ACTION_PLAY, 1);
        assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());

        // The broadcast sent last after the seek carries the 1500 ms target.
        service.seekTo(1500);
        host.settle();
        assertEquals(1500, received.get(received.size() - 1).getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
        send(AudioService.ACTION_STOP, -1);
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        // After stop, no track is loaded and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());

        // a pause while the track is still loading keeps it from starting; Play starts it anew
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4500, 1500));
        send(AudioService.ACTION_PLAY, 2);
        send(AudioService.ACTION_PAUSE, -1);
        host.advance(2000);
        assertTrue(service.isPaused());
        send(AudioService.ACTION_PLAY, 2);
        host.advance(1500);
        assertTrue(service.isPlaying());
        assertEquals("Track 3", service.getNowPlayingText());
        assertTrue(service.getCurrentPosition() < 100);
    }

    @Test
    public void aTrackEndAdvancesByTheRepeatMode() {
        // Track 4 is streamed. With the default repeat mode, running 2100 ms past its 2000 ms end
        // stops playback.
        play(4);
        assertTrue(service.isStreaming());
        host.advance(2100);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // With ONE_TRACK, index 1 plays again after its end. With ALL_TRACKS, the end of the last
        // index wraps to index 0, "Track 1".
        play(1);
        host.advance(2100);
        assertTrue(service.isPlaying());
        assertEquals(1, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(4);
        host.advance(2100);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getCurrentItem().title);
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        play(0);
        // Next goes from index 0 to 1 ("Track 2"). Two Prevs go back to 0, then wrap to 4
        // ("Radio"), and playback keeps running.
        send(AudioService.ACTION_NEXT, -1);
        assertEquals("Track 2", service.getNowPlayingText());
        send(AudioService.ACTION_PREV, -1);
        send(AudioService.ACTION_PREV, -1);
        assertEquals("Radio", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsIsRetriedThenReported() {
        list.getItem(3).uri = "http://bad.invalid/track.mp3";
        // The data source of track 3 is made to throw IOException. Playing it ends stopped with
        // "Unable to play Track 4", and the retry count at MAX_RETRIES.
        ShadowMediaPlayer.addException(DataSource.toDataSource(list.getItem(3).uri), new IOException("unreachable"));
        play(3);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Track 4", lastOf(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(AudioService.MAX_RETRIES, service.retryCount);
    }

    @Test
    public void playByPlaylistIdLoadsTheListFirst() throws Exception {
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(list);
        // The list is saved to a file so the service, whose registry is empty, can only get it
        // through the load intent.
        saver.save(host.app, "Audio630070_playlist.json");
        Intent load = Audio630070_PlaylistManager.createLoadIntent(host.app, "Audio630070_playlist.json");
        // The play intent carries the list's id and a PendingIntent that loads the saved file. The
        // service must load the list first, then play index 2, "Track 3", from a list the same as
        // the original.
        Intent playIntent = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, list.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1, load, 0));
        host.app.startService(playIntent);
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("Track 3", service.getNowPlayingText());
        assertTrue(service.getPlaylist().isSameAs(list));
    }
}
