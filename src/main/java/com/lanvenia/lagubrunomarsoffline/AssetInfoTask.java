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
    protected Void doInBackground(AssetFileDescriptor... afds) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        AudioItem info;
        try {
            r.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
            info = AudioInfoGetter.read(r, null);
        } catch (RuntimeException e) {
            info = new AudioItem("", "", "", null, AudioItem.Type.ASSET);
        } finally {
            try {
                r.release();
                afds[0].close();
            } catch (IOException | RuntimeException e) {
                // nothing left to free
            }
        }
        if (!isCancelled()) {
            callback.onGotInfo(info);
        }
        return null;
    }
}
