/*
 * Checks Playlist on lists that the expander builds from the Audio630070 resource arrays, with no
 * service or screen involved. The tests cover item kinds, index bounds and lookups, next and
 * previous at the ends of the list under each repeat mode, and shuffle, together with the three
 * ways two playlists are compared.
 */
package com.lanvenia.lagubrunomarsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the screen and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The expander reads the track arrays through this context.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a five-track playlist whose id is the given name.
     */
    private Playlist list(String name) {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
        pe.name = name;
        return pe.setTracks(app, R.array.Audio630070_track_files, R.array.Audio630070_track_titles,
                R.array.Audio630070_track_descriptions, R.array.Audio630070_track_types).build();
    }

    @Test
    public void expanderBuildsOneItemARowWithTheFolderOfItsId() {
        Playlist p = list("Audio630070/playlist_0");
        assertEquals(5, p.size());
        assertEquals("Audio630070/playlist_0", p.id);
        assertEquals("Audio630070", p.folder);
        assertTrue(p.getItem(0).isAsset());
        assertEquals("A third tone", p.getItem(2).description);
        assertTrue(p.getItem(3).hasShareableUri() && p.getItem(3).isDownloadable());
        assertTrue(Playlist.isExpandable(app, R.array.Audio630070_track_types, R.array.Audio630070_track_files));
        // Pairing the track types with a non-track array is not expandable.
        assertFalse(Playlist.isExpandable(app, R.array.Audio630070_track_types, R.array.activity_000_classes));
    }

    @Test
    public void currentIndexAndLookups() {
        Playlist p = list("a/b");
        assertEquals(0, p.getCurrentIndex());
        // 9 is out of range for five items, so the index stays at 0.
        p.setCurrentIndex(9);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertTrue(p.isCurrentIndex(2));
        assertFalse(p.isValidIndex(5));
        assertFalse(p.isValidIndex(-1));
        // An out-of-range index gives null instead of throwing.
        assertNull(p.getItem(5));
        assertEquals("track3.ogg", p.getCurrentItem().uri);
        assertEquals(3, p.indexOfUri("https://www.example.com/audio/track4.mp3"));
        // An item from a separately built list is found at index 1, so the lookup compares
        // content, not identity.
        assertEquals(1, p.indexOf(list("a/b").getItem(1)));
        assertEquals(-1, p.indexOfUri("nothing"));
        assertNull(p.getUri(-1));
    }

    @Test
    public void nextAndPreviousAtTheEndsUnderEachRepeatMode() {
        Playlist p = list("a/b");
        p.setCurrentIndex(4);
        // From the last item under the starting repeat mode, automatic advance stops: it returns
        // -1 and the index stays at 4.
        assertEquals(-1, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(4, p.getCurrentIndex());
        // Manual next wraps from 4 to 0, and previous wraps from 0 back to 4.
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(4, p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, automatic advance stays on track 0, while manual next still moves to 1
        // and previous returns to 0.
        assertEquals(0, p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.previous());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndComparisonsFollowOrder() {
        Playlist p = list("a/b");
        Playlist q = list("a/b");
        p.setCurrentIndex(1);
        q.setCurrentIndex(1);
        assertTrue(p.isSameAs(q) && p.hasSameOrder(q) && p.matches(q));
        q.setCurrentIndex(2);
        // matches also compares the current index, which isSameAs and hasSameOrder do not.
        assertFalse(p.matches(q));
        assertFalse(p.isSameAs(list("c/d")));
        assertFalse(p.isSameAs(null));
        AudioItem current = p.getCurrentItem();
        boolean reordered = false;
        // Up to 20 tries, because a single shuffle may leave the order unchanged.
        for (int i = 0; i < 20 && !reordered; i++) {
            p.shuffle();
            // Each shuffle keeps the current item on the same track.
            assertTrue(AudioItem.areSameTrack(current, p.getCurrentItem()));
            reordered = !p.hasSameOrder(q);
        }
        assertTrue(reordered);
        // After a reorder, both lists still hold the same tracks, but they no longer match because
        // their order differs.
        assertTrue(p.isSameAs(q));
        assertFalse(p.matches(q));
    }
}
