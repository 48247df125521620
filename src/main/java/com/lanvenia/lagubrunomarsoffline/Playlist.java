package com.lanvenia.lagubrunomarsoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its current track, play modes and descriptive fields.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** MANUAL: the user skips; AUTOMATIC: a track ended. */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    public enum ExpandMode {AUTOMATIC, MANUAL}

    public String id;
    public String name;
    public String description;
    public String category;
    public String author;
    public String imageName;
    public String vendor;
    public String link;
    public String title;
    public String tags;
    /** Folder under the app's assets that holds this list's asset tracks. */
    public String folder;
    /**
     * May hold an index outside items, such as the -1 that fromJson gives a file without one, so
     * readers go through getCurrentIndex.
     */
    public int currentTrack;
    /** Saved playback position in the current track, in milliseconds. */
    public int position;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Filled directly by fromJson and PlaylistExpander. build copies it while holding the Playlist
     * class lock.
     */
    final List<AudioItem> items = new ArrayList<>();

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    /**
     * An out-of-range index is ignored. Moving to another track resets the saved position, while
     * picking the current one again keeps it.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            if (index != currentTrack) {
                position = 0;
            }
            currentTrack = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // Without this check an empty or unset list would report -1 as current, because
        // getCurrentIndex then also returns -1.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Compares with isSameTrack rather than by reference, and the first match wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri matches nothing. Otherwise the first exact match wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track after the current one and returns its index, or -1 when there is none.
     * A track that ended repeats under ONE_TRACK; past the last track the list wraps around under
     * ALL_TRACKS or when the user skips, and ends otherwise.
     */
    public int next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        int index = getCurrentIndex();
        // Only a track that ended repeats, so a manual skip under ONE_TRACK still moves on. The
        // position restarts so the track plays again from the top.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && index != -1) {
            position = 0;
            return index;
        }
        // With no valid current track the index is -1 here, so the list starts at track 0.
        index++;
        if (index >= items.size()) {
            // Example: with 3 tracks on track 2, AUTOMATIC and repeat OFF, this returns -1 and
            // currentTrack stays 2.
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            index = 0;
        }
        setCurrentIndex(index);
        return index;
    }

    /** Moves to the track before the current one, wrapping to the last, and returns its index. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no valid current track this gives -2, which also wraps to the last track. Example:
        // track 0 of 4 gives 3.
        int index = getCurrentIndex() - 1;
        setCurrentIndex(index < 0 ? items.size() - 1 : index);
        return currentTrack;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // The current track is found again with List.indexOf, which goes by AudioItem.equals.
        Collections.shuffle(items);
        // With no current track, currentTrack and position are left as they were.
        if (current != null) {
            currentTrack = items.indexOf(current);
        }
    }

    /** The same list, whatever its order or current track. */
    public boolean isSameAs(Playlist other) {
        // A list without an id is never the same as any list, itself included.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list in the same order on the same track. */
    public boolean matches(Playlist other) {
        return isSameAs(other) && hasSameOrder(other) && getCurrentIndex() == other.getCurrentIndex();
    }

    public boolean hasSameOrder(Playlist other) {
        // A null list or a different length never has the same order.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Memory barrier: lists are built and loaded on the managers' worker threads while holding
     * this class's lock, so taking it here makes their last writes visible to the caller.
     */
    public static synchronized void sync() {
    }

    /**
     * A list needs expanding in the background when not every track is a local asset.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        // Only files sets the row count, and a row with no type entry counts as not an asset. An
        // empty files array is never expandable.
        for (int i = 0; i < files.length; i++) {
            if (i >= types.length || AudioItem.Type.parse(types[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies every field but items, which callers copy themselves.
     */
    private void copyFieldsFrom(Playlist p) {
        id = p.id;
        name = p.name;
        description = p.description;
        category = p.category;
        author = p.author;
        imageName = p.imageName;
        vendor = p.vendor;
        link = p.link;
        title = p.title;
        tags = p.tags;
        folder = p.folder;
        currentTrack = p.currentTrack;
        position = p.position;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        playerState = p.playerState;
    }

    /**
     * Enums are stored by name, so renaming a constant makes saved files unreadable. A null field
     * is left out of the object and reads back as null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject()
                .put("id", id).put("name", name).put("description", description)
                .put("category", category).put("author", author).put("imageName", imageName)
                .put("vendor", vendor).put("link", link).put("title", title).put("tags", tags)
                .put("folder", folder).put("currentTrack", currentTrack).put("position", position)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("playerState", playerState.name());
        JSONArray a = new JSONArray();
        for (AudioItem item : items) {
            a.put(new JSONObject().put("id", item.id).put("title", item.title)
                    .put("description", item.description).put("uri", item.uri)
                    .put("album", item.album).put("artist", item.artist).put("year", item.year)
                    .put("type", item.type.name()));
        }
        return o.put("items", a);
    }

    static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.id = o.optString("id", null);
        p.name = o.optString("name", null);
        p.description = o.optString("description", null);
        p.category = o.optString("category", null);
        p.author = o.optString("author", null);
        p.imageName = o.optString("imageName", null);
        p.vendor = o.optString("vendor", null);
        p.link = o.optString("link", null);
        p.title = o.optString("title", null);
        p.tags = o.optString("tags", null);
        p.folder = o.optString("folder", null);
        // A file without currentTrack loads with no current track.
        p.currentTrack = o.optInt("currentTrack", -1);
        p.position = o.optInt("position", 0);
        // A missing key throws JSONException. A name that is no constant throws
        // IllegalArgumentException from valueOf, which getPlaylist does not wrap.
        p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        p.playerState = AudioService.PlaybackState.valueOf(o.getString("playerState"));
        JSONArray a = o.getJSONArray("items");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            // uri and type are required per track. Other track fields that are absent read back as
            // empty strings, not null.
            AudioItem item = new AudioItem(j.optString("id"), j.optString("title"),
                    j.optString("description"), j.getString("uri"), AudioItem.Type.valueOf(j.getString("type")));
            item.album = j.optString("album");
            item.artist = j.optString("artist");
            item.year = j.optString("year");
            p.items.add(item);
        }
        return p;
    }

    /**
     * Reads and writes a playlist file in the app's files directory: a JSON object holding the
     * time it was saved and the playlist.
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * volatile because other threads poll it while load or save runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        /**
         * save writes the playlist given here.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private void setState(LoaderState s) {
            // CANCELLED is final: once set, no later state replaces it.
            if (state != LoaderState.CANCELLED) {
                state = s;
            }
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException, an
         * unreadable one IOException.
         */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                // The whole file is read into memory before parsing.
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                // Decoded as UTF-8, the encoding save writes.
                JSONObject o = new JSONObject(buf.toString("UTF-8"));
                // A file without timestamp or playlist is unreadable and reported as IOException.
                timestamp = o.getLong("timestamp");
                loaded = o.getJSONObject("playlist");
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load, or null when nothing was read. */
        public Playlist getPlaylist(Context context) throws IOException {
            // loaded stays null until a load has succeeded.
            if (loaded == null) {
                return null;
            }
            // Each call parses afresh and so returns a new Playlist. The class lock matches the
            // one build and save take.
            synchronized (Playlist.class) {
                try {
                    playlist = fromJson(loaded);
                } catch (JSONException e) {
                    throw new IOException("Unreadable playlist", e);
                }
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Taken when writing starts. It is kept even if writing then fails.
                timestamp = System.currentTimeMillis();
                String json;
                // Serialising under the class lock keeps fields and items from changing mid-write.
                synchronized (Playlist.class) {
                    json = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson()).toString();
                }
                out.write(json.getBytes("UTF-8"));
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track resource arrays, one AudioItem a row.
     */
    public static class PlaylistExpander extends Playlist {

        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public String ownerClassName;
        /**
         * Separate from any loader's state. volatile so a cancel from another thread stops the
         * addTracks loop.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public PlaylistExpander setTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /** Adds one track a row; rows missing from the shorter arrays are left empty. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander stays cancelled: the loop stops before the next row and the
            // state never becomes DONE.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Track ids are the row index as text and restart at "0" on every call.
                items.add(new AudioItem(String.valueOf(i), i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", files[i],
                        AudioItem.Type.parse(i < types.length ? types[i] : null)));
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /**
         * The playlist built so far. Without an id it is named by its name; without a folder its
         * assets are in the folder that starts its id ("Audio630070/playlist_0" -> "Audio630070").
         */
        public Playlist build() {
            Playlist p = new Playlist();
            synchronized (Playlist.class) {
                p.copyFieldsFrom(this);
                // The new playlist gets its own list, holding the same AudioItem objects.
                p.items.addAll(items);
            }
            if (p.id == null) {
                p.id = p.name;
            }
            // An id that starts with '/' gives no folder.
            if (p.folder == null && p.id != null && p.id.indexOf('/') > 0) {
                p.folder = p.id.substring(0, p.id.indexOf('/'));
            }
            return p;
        }
    }
}
