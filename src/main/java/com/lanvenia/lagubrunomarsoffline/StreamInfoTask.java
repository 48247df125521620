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
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        AudioItem info;
        try {
            r.setDataSource(uris[0], new HashMap<String, String>());
            info = AudioInfoGetter.read(r, uris[0]);
        } catch (RuntimeException e) {
            info = new AudioItem("", "", "", uris[0], AudioItem.Type.REMOTE);
        } finally {
            try {
                r.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
        if (!isCancelled()) {
            callback.onGotInfo(info);
        }
        return null;
    }
}
