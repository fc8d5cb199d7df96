/*
 * An immutable record of one reading of a stream's status page: six counters and the current song
 * title. Every field is set once in the constructor. A failed read is always represented by the
 * single EMPTY instance, never by a fresh all-zero object.
 */
package com.ixlerel.dev5820.app713352;

/**
 * The status of a live stream as its SHOUTcast server reports it on its status page (7.html).
 * When no status could be read the lookup gives the shared instance returned by empty(); callers
 * compare with == to tell it apart.
 */
public final class PlaylistResult {

    /**
     * Built with a null title, so its getSongTitle() gives "". Its streamStatus is 0, so it also
     * reads as off the air.
     */
    private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, null);

    public final int currentListeners;
    /** Non-zero while the stream is on the air. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * A null song title is stored as "".
     */
    PlaylistResult(final int currentListeners, final int streamStatus, final int peakListeners,
            final int maxListeners, final int uniqueListeners, final int bitrate,
            final String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Normalizing here is what lets getSongTitle promise never to return null, including for
        // EMPTY.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The shared "no status" result: every number 0, no song title.
     */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    /**
     * The song playing now, or "" when the server names none. Never null.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
