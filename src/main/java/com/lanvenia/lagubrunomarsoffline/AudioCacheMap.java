/*
 * Keeps the download records of remote tracks in an access-ordered LinkedHashMap guarded by this
 * object's lock, saves and loads them as one JSON object in a private app file, and deletes a
 * track's file when its record is evicted. Lookups through get, including every write through
 * itemFor, move a record to the newest end, so the least recently used record is the one dropped.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of remote tracks by URL, least recently used first; past its size the oldest
 * record goes and its file is deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With size 0 every put evicts at once, so this shared map never keeps a record.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // The true passed above orders entries by access; for example with size 2, putting
                // a third key drops whichever of the first two was used least recently.
                if (size() <= size) {
                    return false;
                }
                String path = pathOf(eldest.getValue());
                // The file is deleted only if a name is recorded and the file exists; the record
                // is dropped either way, and the listener hears only of actual delete attempts.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    DeleteListener l = AudioCacheMap.this.deleteListener;
                    if (l != null) {
                        l.onDelete(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /** The directory of the cached files, in the app's own part of the shared storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lanvenia.lagubrunomarsoffline/files/audio_cache").getPath();
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as a use, so checking a URL does not move its record away
        // from eviction.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** The record of a URL, or the shared empty record. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Creates a default record when the URL has none, and that put can evict the oldest record;
     * callers hold the lock.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        // The listener is read once and called after the lock is released.
        StatusListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Records the file of a URL; only its name is kept, the directory is the cache's. */
    public synchronized void setPath(String key, String path) {
        // For example a path ending in audio_cache/a.mp3 is stored as a.mp3 and later resolved
        // against getDirectory by pathOf.
        itemFor(key).fileName = new File(path).getName();
    }

    private String pathOf(CacheItem item) {
        return item.fileName == null || item.fileName.length() == 0 ? "" : getDirectory() + "/" + item.fileName;
    }

    public synchronized String getFilePath(String key) {
        return pathOf(getItem(key));
    }

    /** Where the file of a URL is written while it downloads. */
    public synchronized String getTempPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + ".part" : "";
    }

    /** A new file path for a URL, keeping the URL's extension. */
    public String newTempPath(String key) {
        // With no slash in the key the whole key is the name; an extension of up to four
        // characters after the dot is kept, so song.mp3 gives .mp3 while a dot further back gives
        // none. The hex hash of the key and the current time form the rest of the name.
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        return getDirectory() + "/audio_" + Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis() + ext;
    }

    /** Takes the other map's records that this one lacks, and its cached files. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The other map is copied under its own lock and then read under this one, so the two
            // locks are never held together.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // A record replaces one here only when this map lacks the URL, or has it uncached
                // while the other has it cached; the CacheItem objects become shared by both maps,
                // and these puts can evict.
                if (mine == null || (!mine.cached && e.getValue().cached)) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /** Adds the records of a cache file in the app's files directory. */
    public void load(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            JSONObject o = new JSONObject(buf.toString("UTF-8"));
            synchronized (this) {
                for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject j = o.getJSONObject(key);
                    CacheItem item = new CacheItem();
                    item.cached = j.getBoolean("cached");
                    // A file name absent from the JSON reads back as null; save leaves a null name
                    // out because put with a null value removes the key.
                    item.fileName = j.optString("fileName", null);
                    // An unknown status name makes valueOf throw IllegalArgumentException, which
                    // is turned into IOException below together with malformed JSON.
                    item.status = CacheItem.CacheStatus.valueOf(j.getString("status"));
                    item.progress = j.optInt("progress");
                    items.put(key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
    }

    /** Writes the records to a cache file in the app's files directory. */
    public void save(Context context, String fileName) throws IOException {
        JSONObject o = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    o.put(e.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName)
                            .put("status", item.status.name()).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(o.toString().getBytes("UTF-8"));
        }
    }
}
