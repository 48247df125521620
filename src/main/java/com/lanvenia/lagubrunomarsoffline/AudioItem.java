/*
 * Holds a playlist track's identity and metadata in public mutable fields and passes it between
 * components as a Parcelable; the type decides whether the track is opened as an asset and whether
 * it counts as downloadable.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a local asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Track types, named in the *_track_types arrays by their lower-case names. */
    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type parse(String name) {
            // Null or empty means ASSET; otherwise the trimmed name is upper-cased in the US
            // locale, so " remote " gives REMOTE, and an unknown name throws
            // IllegalArgumentException.
            return name == null || name.length() == 0 ? ASSET : valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", Type.ASSET);

    public String id;
    public String title;
    public String description;
    public String uri;
    public String album = "";
    public String artist = "";
    public String year = "";
    public Type type;

    public AudioItem(String id, String title, String description, String uri, Type type) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The one shared item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem other) {
        // Items match only with the same type and equal non-null URIs; id and title are ignored.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls, or the same object twice, count as the same track.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the reads in createFromParcel; the type travels by its
        // enum name.
        out.writeString(id);
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is left null in the constructor and filled in after the other strings are
            // read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
