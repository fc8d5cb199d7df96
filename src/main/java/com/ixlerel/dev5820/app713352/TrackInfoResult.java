/*
 * An immutable value passed from the tag reader to TrackInfoCallbacks. It holds five text fields,
 * each normalized to "". readTag returns EMPTY rather than an instance whose fields are all "", so
 * identity with empty() also means no usable text was found.
 */
package com.ixlerel.dev5820.app713352;

/**
 * What a track's ID3 tag says about it. Every getter returns "" for a field the tag does not hold,
 * never null. A lookup that found no tag, or one it could not read, gives the shared instance
 * returned by empty(); callers compare with == to tell it apart.
 */
public final class TrackInfoResult {

    /**
     * Built from all nulls, so every getter of EMPTY returns "".
     */
    private static final TrackInfoResult EMPTY = new TrackInfoResult(null, null, null, null, null);

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String description;

    /**
     * A null argument is stored as "".
     */
    TrackInfoResult(final String title, final String artist, final String album, final String year,
            final String description) {
        // Normalizing in the constructor is what lets every getter promise a non-null value.
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.description = description != null ? description : "";
    }

    /**
     * The shared "nothing found" result. All its fields are "".
     */
    public static TrackInfoResult empty() {
        return EMPTY;
    }

    /** The TIT2 frame. */
    public String getTitle() {
        return title;
    }

    /** The TPE1 frame. */
    public String getArtist() {
        return artist;
    }

    /** The TALB frame. */
    public String getAlbum() {
        return album;
    }

    /** The TYER frame (ID3v2.3), or the year of the TDRC frame (ID3v2.4). */
    public String getYear() {
        return year;
    }

    /** The text of the COMM frame. */
    public String getDescription() {
        return description;
    }
}
