package com.lanvenia.lagubrunomarsoffline;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's title, artist, album and year from its file's metadata.
 */
public final class AudioInfoGetter {

    public interface InfoGetterCallback {
        void onGotInfo(AudioItem track);
    }

    private AudioInfoGetter() {
    }

    /** Opens a track's file or stream for reading its metadata. */
    interface Source {
        void open(MediaMetadataRetriever r);
    }

    /** The metadata of a track; parts it lacks, or all when it cannot be read, are empty. */
    static AudioItem read(Source source, String uri, AudioItem.Type type) {
        // Starts with empty title, artist, album and year; only the uri and type come from the
        // caller.
        AudioItem item = new AudioItem("", "", "", uri, type);
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            // A failure to open, as well as one while reading, leaves every field empty.
            source.open(r);
            item.title = text(r, MediaMetadataRetriever.METADATA_KEY_TITLE);
            item.artist = text(r, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            item.album = text(r, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            item.year = text(r, MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            // unreadable: the item stays empty
        } finally {
            try {
                // Released in every case, after success or failure.
                r.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
        return item;
    }

    private static String text(MediaMetadataRetriever r, int key) {
        String s = r.extractMetadata(key);
        // Missing values become "", so the fields are never null; values are trimmed.
        return s != null ? s.trim() : "";
    }
}
