/*
 * Reads a remote track's metadata in the background and hands it to the callback unless the task
 * was cancelled.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote track from its URL.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    private final AudioInfoGetter.InfoGetterCallback callback;

    public StreamInfoTask(AudioInfoGetter.InfoGetterCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(final String... uris) {
        AudioItem info = AudioInfoGetter.read(new AudioInfoGetter.Source() {
            @Override
            public void open(MediaMetadataRetriever r) {
                // Only the first URI is used, and it is opened with an empty header map.
                r.setDataSource(uris[0], new HashMap<String, String>());
            }
        }, uris[0], AudioItem.Type.REMOTE);
        // A cancelled task drops the result instead of calling back.
        if (!isCancelled()) {
            callback.onGotInfo(info);
        }
        return null;
    }
}
