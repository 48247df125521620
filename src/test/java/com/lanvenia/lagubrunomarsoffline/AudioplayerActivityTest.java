/*
 * Drives the player screen through Robolectric with a fresh Host, which launches the activity and
 * then delivers service intents and runs main-looper work after each action. Tests reach the
 * long-press menu through a helper that builds the menu item for a row and a title resource. They
 * then wait for the resulting AlertDialog by its title, because the dialogs open only after work
 * on other threads ends. The tests cover the track list and its saved playlist file, playback
 * through AudioService, live-stream stats fetched from a local HTTP server or a failure toast, and
 * ratings kept in shared preferences.
 */
package com.lanvenia.lagubrunomarsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The second screen: its list, playing, live-stream stats and ratings. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * A new Host per test resets the local broadcast manager and the registered cache maps, so no
     * receiver or cache carries over from an earlier test.
     */
    Host host;
    AudioplayerActivity a;

    @Before
    public void setUp() {
        // Runs before the Host and the activity exist, so the screen and its services start with
        // the registered media in place.
        AudioServiceTest.registerMedia();
        host = new Host();
        // launch sets the activity up to visible and settles, so the list, its playlist file and
        // any service intents it started are already handled when a test body begins.
        a = host.launch(AudioplayerActivity.class).get();
    }

    /**
     * Unlike the ringtone test's helper, this one does not settle afterwards, so callers wait with
     * awaitDialog or settleUntil for results that arrive from other threads.
     */
    private void choose(int index, int titleId) {
        a.onContextItemSelected(Audio630070Test.contextItem(a, index, titleId));
    }

    private AlertDialog awaitDialog(String title) {
        // Polls every 10 ms for up to 10 s, settling each time, until the newest dialog is a shown
        // AlertDialog whose title reads exactly the given text; an older dialog that is still the
        // latest one, or a dialog with another title, keeps it waiting.
        host.settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsItsTracksAndPlaysTheOneTapped() {
        // Row index 1 is the second track, so its title is "Song 2".
        assertEquals("Song 2", ((TextView) Audio630070Test.row(a, 1).findViewById(R.id.row_title)).getText());
        // Launching has already written the playlist to the app's private files.
        assertTrue(host.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
        Audio630070Test.row(a, 1).performClick();
        // Settling delivers the intents the click produced, so the service is playing before it is
        // checked.
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Song 2", service.getNowPlayingText());
    }

    @Test
    public void liveStreamStatsAreShownOrTheFailureToasted() throws Exception {
        // The item is pointed at the server root, yet only /7.html is served, so the stats request
        // must go to that path under the item's uri.
        try (TestServer server = new TestServer().serve("/7.html", 200, "text/html", TrackInfoTest.STATS)) {
            a.playlist.getItem(2).uri = server.url("/");
            choose(2, R.string.audio_context_menu_track_info);
            // Row 2's dialog is titled with that item's title, "Radio".
            AlertDialog d = awaitDialog("Radio");
            assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("Listeners: 12 (9 unique)"));
        }
        // A loopback port where the test expects no server to be listening, so this second fetch
        // fails.
        a.playlist.getItem(2).uri = "http://127.0.0.1:1/";
        choose(2, R.string.audio_context_menu_track_info);
        // The toast appears only after the background fetch fails, so the test polls for it
        // instead of settling once.
        host.settleUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // The activity keeps the failure in statsError as well as toasting it.
        assertTrue(a.statsError != null);
    }

    @Test
    public void aRatingIsSavedAndShownAgain() {
        choose(0, R.string.audio_context_menu_rate);
        AlertDialog d = awaitDialog("Rate Song 1");
        // With nothing stored for row 0, the first dialog opens with an empty title.
        assertEquals("", ((EditText) d.findViewById(R.id.rating_title)).getText().toString());
        ((RatingBar) d.findViewById(R.id.rating_value)).setRating(4);
        ((EditText) d.findViewById(R.id.rating_title)).setText("Nice");
        ((EditText) d.findViewById(R.id.rating_note)).setText("for later");
        // The positive button saves; settling lets the save finish before its toast is read.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("Rating saved", ShadowToast.getTextOfLatestToast());

        choose(0, R.string.audio_context_menu_rate);
        Dialog again = awaitDialog("Rate Song 1");
        // Reopening builds a new dialog instead of showing the old one again.
        assertTrue(again != d);
        assertEquals(4f, ((RatingBar) again.findViewById(R.id.rating_value)).getRating(), 0);
        assertEquals("Nice", ((EditText) again.findViewById(R.id.rating_title)).getText().toString());
        // The value and the title come back, but the note field opens empty.
        assertEquals("", ((EditText) again.findViewById(R.id.rating_note)).getText().toString());
    }

    @Test
    public void aRatingThatCannotBeReadOpensAnEmptyDialog() {
        // Only the value key of row 1 is written; as the checks below expect, this partial entry
        // opens an empty dialog at rating zero.
        a.getSharedPreferences(AudioplayerActivity.RATINGS, 0).edit().putInt("1.value", 5).commit();
        choose(1, R.string.audio_context_menu_rate);
        Dialog d = awaitDialog("Rate Song 2");
        assertEquals(0f, ((RatingBar) d.findViewById(R.id.rating_value)).getRating(), 0);
        // No rating task is left behind for the entry that could not be read.
        assertTrue(a.ratingTask == null);
    }
}
