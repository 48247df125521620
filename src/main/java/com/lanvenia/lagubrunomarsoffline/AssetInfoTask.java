/*
 * Reads a bundled track's metadata on a background thread from an asset file descriptor, closes
 * the descriptor, and hands the result to the callback given at construction unless the task was
 * cancelled by then.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track from its file descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final AudioInfoGetter.InfoGetterCallback callback;

    public AssetInfoTask(AudioInfoGetter.InfoGetterCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(final AssetFileDescriptor... afds) {
        AudioItem info = AudioInfoGetter.read(new AudioInfoGetter.Source() {
            @Override
            public void open(MediaMetadataRetriever r) {
                // Only the first descriptor passed in is used; the offset and length limit reading
                // to the track's own slice of the asset.
                r.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
            }
        }, null, AudioItem.Type.ASSET);
        try {
            afds[0].close();
        } catch (IOException e) {
            // already closed
        }
        if (!isCancelled()) {
            callback.onGotInfo(info);
        }
        return null;
    }
}
