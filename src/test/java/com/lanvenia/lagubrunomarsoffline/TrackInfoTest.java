/*
 * Tests the track-info dialog that Audio630070 opens from its context menu, along with the parsing
 * and fetching rules of StatsClient. setUp registers the media, keys asset file descriptors by
 * offset, launches the screen and starts a TestServer, which tearDown closes. Most tests select
 * the menu item for a playlist index through requestInfo, wait until showingTrackInfo is set, and
 * read dialog sections through section, where a hidden view reads as null. Later tests cover a
 * failing stats server, a cancelled lookup, recreation of the activity while the dialog is shown
 * or a lookup is pending, an asset that cannot be opened, and the StatsClient rules.
 */
package com.lanvenia.lagubrunomarsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Track info from the player screen's long-press menu, and the stats page rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * As the later tests show, the fields in the body are current listeners, online flag, peak,
     * max, unique listeners, bitrate and then the title. Here that gives 12 listeners, online,
     * peak 30, max 100, 9 unique and 128 kbps, and the title keeps its own comma.
     */
    static final String STATS = "<html><body>12,1,30,100,9,128,Some Song, live</body></html>";

    Host host;
    Audio630070 a;
    TestServer server;

    @Before
    public void setUp() throws Exception {
        AudioServiceTest.registerMedia();
        // Keys asset file descriptors by their offset alone, so a DataSource built in a test from
        // the same asset matches the one the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new Host();
        a = host.launch(Audio630070.class).get();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Relies on the info dialog being the most recently created dialog once showingTrackInfo turns
     * true.
     */
    private Dialog requestInfo(int index) {
        a.onContextItemSelected(Audio630070Test.contextItem(a, index, R.string.audio_context_menu_track_info));
        host.settleUntil(() -> a.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /** OK closes the dialog; Robolectric prepares a managed dialog only when it creates it, so it goes. */
    private void close(Dialog d) {
        ((android.support.v7.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(!a.showingTrackInfo);
        // After OK, showingTrackInfo must already be false before the dialog is removed.
        a.removeDialog(Audio630070.SHOWING_TRACK_INFO);
    }

    private static String section(Dialog d, int textId) {
        TextView t = (TextView) d.findViewById(textId);
        // Returns null for a hidden view, so assertNull checks that a section is hidden, not that
        // it is empty.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    @Test
    public void anAssetShowsItsFileMetadataAndHidesEmptySections() throws Exception {
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio630070/track2.ogg");
        DataSource ds = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Metadata is registered only for title, artist and year, so the album text and its
        // heading must both end up GONE.
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone Two");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Dialog d = requestInfo(1);
        assertEquals("Tone Two", section(d, R.id.title_text));
        assertEquals("Sine", section(d, R.id.artist_text));
        assertEquals("2026", section(d, R.id.year_text));
        assertNull(section(d, R.id.album_text));
        assertEquals(View.GONE, d.findViewById(R.id.album_heading).getVisibility());
        assertNull(section(d, R.id.shoutcast_text));
    }

    @Test
    public void aRemoteTrackIsReadFromItsUrl() {
        // Remote tracks are keyed by their URL string; with no title registered, the title section
        // shows the placeholder "(no title)".
        ShadowMediaMetadataRetriever.addMetadata("https://www.example.com/audio/track4.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");
        Dialog d = requestInfo(3);
        assertEquals("Far Away", section(d, R.id.album_text));
        assertEquals("(no title)", section(d, R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsItsServerStatsAndAFailingServerIsNotAskedAgain() throws Exception {
        // statsUrl turns the stream address into its /7.html page, so pointing item 4 at the
        // server root makes the lookup fetch this page.
        server.serve("/7.html", 200, "text/html", STATS);
        Playlist p = Audio630070_PlaylistManager.getCurrentPlaylist();
        p.getItem(4).uri = server.url("/");
        Dialog d = requestInfo(4);
        // The title section joins "Radio" and the stats title with a blank line between them.
        assertEquals("Radio\n\nSome Song, live", section(d, R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                section(d, R.id.shoutcast_text));
        assertEquals("A live stream", section(d, R.id.description_text));
        close(d);

        // With a 500 answer the stats section is hidden and the URL is recorded in lastBadHtml.
        // The second request then shows only "Radio", and the hit count stays at 1.
        try (TestServer broken = new TestServer().serve("/7.html", 500, "text/html", "no")) {
            p.getItem(4).uri = broken.url("/");
            d = requestInfo(4);
            assertNull(section(d, R.id.shoutcast_text));
            assertEquals(broken.url("/"), a.lastBadHtml);
            close(d);
            d = requestInfo(4);
            assertEquals("Radio", section(d, R.id.title_text));
            assertEquals(1, broken.hits.get());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        // The gate holds back the second half of the page, so the lookup is still in flight when
        // the progress dialog is cancelled.
        server.serve("/7.html", 200, "text/html", STATS.getBytes("UTF-8"), gate);
        Audio630070_PlaylistManager.getCurrentPlaylist().getItem(4).uri = server.url("/");
        a.onContextItemSelected(Audio630070Test.contextItem(a, 4, R.string.audio_context_menu_track_info));
        host.settle();
        // The task is captured before cancelling so that it can still be checked afterwards.
        TrackInfoTask task = a.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        // The gate is opened after the cancel, so the server thread can finish its response well
        // within its 10-second wait.
        gate.countDown();
        assertTrue(task.isCancelled());
        assertNull(a.pendingTrackInfoItem);
        assertTrue(!a.showingTrackInfo);
    }

    @Test
    public void theInfoDialogComesBackAfterRecreation() {
        // A separate controller is launched here so that recreate can be called on it, and a is
        // replaced to match.
        org.robolectric.android.controller.ActivityController<Audio630070> c = host.launch(Audio630070.class);
        a = c.get();
        server.serve("/7.html", 200, "text/html", STATS);
        Audio630070_PlaylistManager.getCurrentPlaylist().getItem(4).uri = server.url("/");
        requestInfo(4);
        // After recreation the new activity must still report showingTrackInfo and show the dialog
        // with its description and stats.
        c.recreate();
        host.settle();
        a = c.get();
        assertTrue(a.showingTrackInfo);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("A live stream", section(d, R.id.description_text));
        assertTrue(section(d, R.id.shoutcast_text).startsWith("Status: online"));
    }

    @Test
    public void anAssetLookupComesBackAfterRecreationWhileTheListReloads() throws Exception {
        org.robolectric.android.controller.ActivityController<Audio630070> c = host.launch(Audio630070.class);
        java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        // Any work later queued on the serial executor waits behind this runnable until the gate
        // opens, which keeps the asset lookup pending across the recreation.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        c.get().onContextItemSelected(Audio630070Test.contextItem(c.get(), 1, R.string.audio_context_menu_track_info));
        c.recreate();
        a = c.get();
        // the framework restores the progress dialog, preparing it again; Robolectric's shadow
        // keeps no managed dialogs across a recreation, so it is shown as the restore would
        a.showDialog(Audio630070.GETTING_TRACK_INFO);
        // Opening the gate lets the pending lookup finish against the recreated activity, whose
        // info dialog must then be showing.
        gate.countDown();
        host.settleUntil(() -> a.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheFailureToast() {
        // An asset name that cannot be opened must produce a toast that names the track by
        // position (index 0 reads Track 1) and must leave trackInfoTask null.
        Audio630070_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "missing.ogg";
        a.onContextItemSelected(Audio630070Test.contextItem(a, 0, R.string.audio_context_menu_track_info));
        host.settle();
        assertEquals("Failed to get info for Track 1", ShadowToast.getTextOfLatestToast());
        assertNull(a.trackInfoTask);
    }

    @Test
    public void statsClientReportsThePageOrAnErrorCode() throws Exception {
        server.serve("/7.html", 200, "text/html", STATS);
        TestServer missing = new TestServer().serve("/7.html", 404, "text/html", "");
        TestServer offAir = new TestServer().serve("/7.html", 200, "text/html", "<html>off air</html>");
        // The listener appends either the bitrate or the error code, so the list records each
        // fetch's outcome in call order.
        List<Object> got = new ArrayList<>();
        StatsClient.Listener l = new StatsClient.Listener() {
            @Override
            public void onStats(ListenerStats stats) {
                got.add(stats.bitrate);
            }

            @Override
            public void onError(String message, int code) {
                got.add(code);
            }
        };
        StatsClient.fetch(server.url("/stream"), l);
        StatsClient.fetch(missing.url("/"), l);
        StatsClient.fetch(offAir.url("/stream"), l);
        missing.close();
        offAir.close();
        StatsClient.fetch("http://127.0.0.1:1/", l);
        assertEquals("[128, -2, -3, -1]", got.toString());
    }

    @Test
    public void statsPageRules() throws Exception {
        // Tag case, meta tags and spaces around fields do not matter. "3, 0 ,5,50,2,64," reads as
        // 3 current, offline, 2 unique and an empty title.
        ListenerStats s = StatsClient.parse("<HTML><meta http-equiv=\"Pragma\"><BODY>3, 0 ,5,50,2,64,</BODY></HTML>");
        assertEquals(0, s.online);
        assertEquals(3, s.currentListeners);
        assertEquals(2, s.uniqueListeners);
        assertEquals("", s.getServerTitle());
        // A body with fewer than seven fields, or a non-numeric count, parses to null.
        assertNull(StatsClient.parse("<body>1,2,3</body>"));
        assertNull(StatsClient.parse("<body>a,1,2,3,4,5,t</body>"));
        // statsUrl drops the stream path and query from the address and appends /7.html.
        assertEquals("http://h:8000/7.html", StatsClient.statsUrl("http://h:8000/stream;?x=1"));
        // empty() returns the same instance on every call.
        assertTrue(ListenerStats.empty() == ListenerStats.empty());
    }
}
