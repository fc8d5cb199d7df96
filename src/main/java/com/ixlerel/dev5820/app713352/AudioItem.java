/*
 * Describes one playlist entry: where the track comes from, how to reach it, and tag fields filled
 * in later. Type turns track_types strings into a kind, and the predicates combine that kind with
 * the uri to decide whether a track can be downloaded or shared. matches and areSame compare
 * entries. The Parcelable methods carry an item between components, writing the fields in a fixed
 * order that createFromParcel reads back.
 */
package com.ixlerel.dev5820.app713352;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's audio folder) for
 * bundled tracks, and an address for everything else.
 */
public final class AudioItem implements Parcelable {

    /**
     * The kinds of entries in the track_types arrays.
     */
    public enum Type {
        /** A track bundled in the app's assets. */
        ASSET,
        /** A track file on a server; it can be streamed or downloaded. */
        REMOTE,
        /** A live stream; it has no end and cannot be downloaded. */
        LIVE_STREAM,
        /** A remote playlist file whose entries become tracks when the playlist is expanded. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a track_types value: "asset", "remote", "stream" or "playlist". Anything else is
         * taken as a remote track.
         */
        public static Type fromString(String value) {
            // A null or misspelled value falls through every test to REMOTE; "remote" itself is
            // never checked for.
            if ("asset".equals(value)) {
                return ASSET;
            } else if ("stream".equals(value)) {
                return LIVE_STREAM;
            } else if ("playlist".equals(value)) {
                return PLAYLIST;
            }
            return REMOTE;
        }
    }

    /**
     * Its type is REMOTE with an empty uri, so it is neither downloadable nor shareable.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

    public String title;
    public String description;
    public String uri;
    /**
     * album, artist and year are not set by the constructor and stay null until assigned.
     */
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * A shared item that matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote track files with an http or https address can be downloaded to the cache.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Bundled tracks have no address that means anything outside the app.
     */
    public boolean hasShareableUri() {
        return (type == Type.REMOTE || type == Type.LIVE_STREAM) && uri != null && uri.length() > 0;
    }

    /**
     * The same source: equal uri and type.
     */
    public boolean matches(AudioItem other) {
        // Titles are ignored, so two entries naming the same file with different titles still
        // match.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    /**
     * The same track: both null, or matching sources with equal titles.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // a.matches(b) is false for a null b, so a single null argument gives false.
        return a != null && a.matches(b) && TextUtils.equals(a.title, b.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The order here must match the reads in createFromParcel; the type goes by name, and
        // Type.valueOf reads it back.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them; the tag fields are held back
            // and set after construction.
            final String title = in.readString();
            final String description = in.readString();
            final String uri = in.readString();
            final String album = in.readString();
            final String artist = in.readString();
            final String year = in.readString();
            final AudioItem item = new AudioItem(title, description, uri, Type.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
