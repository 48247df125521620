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

    /** The metadata of the retriever's source; parts it lacks are empty. */
    static AudioItem read(MediaMetadataRetriever r, String uri) {
        AudioItem item = new AudioItem("", text(r, MediaMetadataRetriever.METADATA_KEY_TITLE), "", uri, AudioItem.Type.ASSET);
        item.artist = text(r, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = text(r, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = text(r, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return item;
    }

    private static String text(MediaMetadataRetriever r, int key) {
        String s = r.extractMetadata(key);
        return s != null ? s.trim() : "";
    }
}
