/*
 * Drives the player activity end to end under Robolectric. Each test starts with two-second media
 * registered, AudioService created by the host and the launcher activity launched. The tests then
 * click views, call menu handlers and check both the views and the service's state. The playlist
 * shown has five rows, with "Track 1" at index 0, "Track 4" at index 3 and "Radio" at index 4.
 * Most actions are followed by host.settle() so the assertions see their results. Tests that
 * recreate the activity fetch the new instance from its controller before reading views.
 */
package com.lanvenia.lagubrunomarsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/** The player screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio630070Test {

    Host host;
    /**
     * Tests that recreate the activity reassign a from this controller, because recreate replaces
     * the instance the views belong to.
     */
    ActivityController<Audio630070> controller;
    Audio630070 a;
    AudioService service;

    @Before
    public void setUp() throws Exception {
        // Media must be registered before launch, so durations such as the 0:02 total and the 2000
        // seek-bar maximum are known when the activity first loads its tracks.
        AudioServiceTest.registerMedia();
        host = new Host();
        service = host.service(AudioService.class);
        // asSubclass throws ClassCastException if the launcher activity is not an Audio630070, so
        // every test also checks which class is launched.
        controller = host.launch(host.launcherActivity().asSubclass(Audio630070.class));
        a = controller.get();
    }

    /**
     * Returns a row's item view at an adapter position. When no view holder is bound yet, it
     * measures and lays out the list at 480x800 pixels so the rows that fit get holders; the
     * position asked for must be among them.
     */
    static View row(AppCompatActivity activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        if (list.findViewHolderForAdapterPosition(index) != null) {
            return list.findViewHolderForAdapterPosition(index).itemView;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Reads a TextView's text as a String, so assertions can compare it with plain literals.
     */
    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Settles after the click, so the service's reaction and the views it updates are in place
     * before the next assertion.
     */
    private void click(int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    /** The long-press menu of a row, as onCreateTrackContextMenu builds it. */
    static <T extends AppCompatActivity & PlaylistAdapter.Listener> MenuItem contextItem(T activity, int index, int titleId) {
        // Builds the menu the way the activity does for a long press, then matches items by their
        // displayed title against the string resource. It returns the first match, or null when
        // the item is absent, so callers can assert that an item is missing.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        assertEquals("Music", a.getSupportActionBar().getTitle());
        assertEquals("Track 4", ((TextView) row(a, 3).findViewById(R.id.row_title)).getText());
        assertEquals(5, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(visible(R.id.play) && visible(R.id.indicator_shuffle) && visible(R.id.music_controls));
        assertFalse(visible(R.id.pause));
        assertEquals("No track", text(R.id.track_title));
        // After launch, the activity's current playlist and the one the service holds must be the
        // same list.
        assertTrue(Audio630070_PlaylistManager.getCurrentPlaylist().isSameAs(service.getPlaylist()));

        // While refresh runs, its action view is a progress bar; once the host settles, the action
        // view is cleared again.
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof android.widget.ProgressBar);
        host.settle();
        assertNull(refresh.getActionView());
    }

    @Test
    public void tappingARowPlaysItAndThePausedTimeBlinks() {
        // Tapping row 1 plays "Track 2". With two-second media, the total time reads 0:02 and the
        // seek bar's maximum equals the duration in milliseconds, 2000.
        row(a, 1).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals(2000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        // While paused, one blink interval hides the current-time view; pressing Play shows it
        // again.
        host.advance(TitleBlinker.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(visible(R.id.time_current));

        // Stop is reached through the options menu rather than a button, and it leaves the Play
        // button showing.
        shadowOf(a).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void prevAndNextGoThroughTheServiceOnlyWhenItPlaysThisList() {
        Playlist mine = service.getPlaylist();
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("Audioplayer/playlist_0", "other");
        service.setPlaylist(other.build());
        // While the service holds another playlist, Next and Prev only move this list's index and
        // nothing plays. Next moves it from 0 to 1, then two Prevs go to 0 and wrap to the last
        // index, 4.
        click(R.id.next);
        assertTrue(service.isStopped());
        assertEquals(1, mine.getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(4, mine.getCurrentIndex());
        service.setPlaylist(mine);
        // Once the service holds this list again, the buttons go through the service. Next wraps
        // from index 4 to 0 ("Track 1"), Prev wraps back to 4 ("Radio"), and playback runs.
        click(R.id.next);
        assertEquals("Track 1", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Radio", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        row(a, 0).performClick();
        host.settle();
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 1500 ms. The current time shows 0:01 because the
        // formatter drops the fraction of a second, and the service's position is then at least
        // 1500.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.settle();
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 1500);
    }

    @Test
    public void shuffleAndRepeatModesAreShownToastedAndKept() {
        // Repeat clicks cycle through three states: the first turns on repeating the current song,
        // the second sets ALL_TRACKS, the third turns repeat off. Each change is announced by a
        // toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The options menu sets modes directly; choosing single repeat leaves the service in
        // ONE_TRACK whatever the cycle had reached.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // A second activity launched afterwards must find the repeat mode stored by its enum name
        // in the "AudioActivity" preferences file. Its prepared options menu must check the
        // matching radio items.
        Audio630070 next = host.launch(Audio630070.class).get();
        assertEquals("ONE_TRACK", next.getSharedPreferences("com.lanvenia.lagubrunomarsoffline.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        android.view.Menu menu = shadowOf(next).getOptionsMenu();
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheTrackLabelFromTheMenuAndTheRow() {
        // Sharing row 3 from the long-press menu sends the label followed by the track's address.
        // Sharing the playing Track 2 from the options menu sends the label alone.
        a.onContextItemSelected(contextItem(a, 3, R.string.audio_context_menu_share));
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track 4 https://www.example.com/audio/track4.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));

        row(a, 1).performClick();
        host.settle();
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Track 2", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackLabelRules() throws Exception {
        // buildTrackLabel is private, so it is reached by reflection and invoked on the live
        // activity.
        Method label = Audio630070.class.getDeclaredMethod("buildTrackLabel", AudioItem.class);
        label.setAccessible(true);
        AudioItem item = new AudioItem("0", "Song", "", "song.ogg", AudioItem.Type.ASSET);
        // Worked cases follow. A title alone gives "Listening to Song". Artist and year are added
        // in brackets, with the album first when present. Empty strings are skipped, leaving
        // "(2010)". A remote item with an empty title falls back to its address, and a null item
        // gives an empty string.
        assertEquals("Listening to Song", label.invoke(a, item));
        item.artist = "Band";
        item.year = "2010";
        assertEquals("Listening to Song (Band, 2010)", label.invoke(a, item));
        item.album = "Album";
        assertEquals("Listening to Song (Album, Band, 2010)", label.invoke(a, item));
        item.artist = "";
        item.album = "";
        assertEquals("Listening to Song (2010)", label.invoke(a, item));
        AudioItem remote = new AudioItem("1", "", "", "http://host/a.mp3", AudioItem.Type.REMOTE);
        assertEquals("Listening to http://host/a.mp3", label.invoke(a, remote));
        assertEquals("", label.invoke(a, (AudioItem) null));
    }

    @Test
    public void theLongPressMenuOffersWhatTheDeviceAllows() {
        // On the default shadow device, all four track items are offered: info, ringtone, alarm
        // and notification sound.
        assertNotNull(contextItem(a, 0, R.string.audio_context_menu_track_info));
        assertNotNull(contextItem(a, 0, R.string.audio_context_menu_ringtone));
        assertNotNull(contextItem(a, 0, R.string.audio_context_menu_alarm_sound));
        assertNotNull(contextItem(a, 0, R.string.audio_context_menu_notification_sound));
        // With no phone type, the ringtone item is no longer offered.
        shadowOf((android.telephony.TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(a, 0, R.string.audio_context_menu_ringtone));
        // Index 7 lies beyond the five rows, and no share item is built for it.
        assertNull(contextItem(a, 7, R.string.audio_context_menu_share));
    }

    @Test
    public void recreationKeepsStatusListPositionAndModes() {
        // Plays row 2, pauses it and sets repeat to one track before recreating, so every piece of
        // state has a non-default value to survive.
        row(a, 2).performClick();
        host.settle();
        click(R.id.pause);
        click(R.id.indicator_repeat);
        controller.recreate();
        host.settle();
        // recreate replaces the activity, so views must be read from the new instance.
        a = controller.get();
        assertEquals("Track 3", text(R.id.track_title));
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void anAutoPlayTrackPlaysOnceAndNotAgainOnRecreation() {
        // Starts the activity with an "AutoPlayTrack" extra of 2. After settling, index 2, "Track
        // 3", is playing.
        ActivityController<Audio630070> c = Robolectric.buildActivity(Audio630070.class,
                new Intent(Intent.ACTION_MAIN).setClass(host.app, Audio630070.class).putExtra("AutoPlayTrack", 2)).setup();
        host.settle();
        assertEquals("Track 3", service.getNowPlayingText());
        host.advance(1000);
        // on a device the connection may come after the reloaded list: hold it back until then
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
        c.recreate();
        host.settle();
        // Once the list has reloaded, the activity's private service connection is read by
        // reflection and handed the service's binder by hand.
        ServiceConnection connection = ReflectionHelpers.getField(c.get(), "audioServiceConnection");
        connection.onServiceConnected(new ComponentName(host.app, AudioService.class), service.onBind(null));
        host.settle();
        // A position still at or past 1000 ms shows that playback went on rather than the
        // auto-play track being started again from zero.
        assertTrue(service.isPlaying() && service.getCurrentPosition() >= 1000);
    }

    @Test
    public void timeFormatterRules() {
        // Worked cases follow. -5 is clamped to 0, giving 0:00. 59999 ms truncates to 59 s, giving
        // 0:59. 61000 ms gives 1:01. 3605000 ms is 3605 s, which is 1 h, 0 min and 5 s, giving
        // 1:00:05.
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void columnGridSpanIsTheCountNearestThePreferredWidth() {
        // On a 360dp xhdpi screen, a list 1000 pixels wide gets 4 spans and one 500 pixels wide
        // keeps 3.
        assertEquals(4, spanFor(1000));
        assertEquals(3, spanFor(500));
    }

    private int spanFor(int width) {
        // Each call builds a fresh list with a grid manager constructed with 3 spans, so earlier
        // calls do not affect the result.
        RecyclerView rv = new RecyclerView(a);
        ColumnGridLayoutManager glm = new ColumnGridLayoutManager(a, 3);
        rv.setLayoutManager(glm);
        ((LinearLayout) a.findViewById(R.id.contentAdLayout)).addView(rv, new LinearLayout.LayoutParams(width, 100));
        // The span count is still the constructed 3 until layout has run; after 100 ms of host
        // time, the count reflects the list's width.
        assertEquals(3, glm.getSpanCount());
        host.advance(100);
        return glm.getSpanCount();
    }
}
