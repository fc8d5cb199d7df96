/*
 * Describes one cached track as plain mutable fields plus a copy constructor, so the cache map can
 * store and hand out independent copies.
 */
package com.ixlerel.dev5820.app713352;

/**
 * One record of the download cache, kept by AudioCacheMap under the track's source URI.
 * Callers get copies, so reading a record never races with the map changing it.
 */
public class CacheItem {

    /**
     * Download and playback state of a cached track.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * The entry's key: the source URI of the track. Passed back to getFilePath(fromUri).
     */
    public String fromUri = "";

    /**
     * The local file a download of the track goes to. Empty while the entry has none.
     */
    public String path = "";

    public int size;

    /**
     * Playback position recorded for the track, in milliseconds.
     */
    public int position;

    /**
     * True when the downloaded file is recorded as present.
     */
    public boolean saved;

    public Status status = Status.NONE;

    CacheItem() {
    }

    /**
     * Copy constructor; the map hands out and stores copies only.
     */
    CacheItem(CacheItem other) {
        // Every field must be copied here; a field left out would come back with its default value
        // in copies.
        fromUri = other.fromUri;
        path = other.path;
        size = other.size;
        position = other.position;
        saved = other.saved;
        status = other.status;
    }

    /**
     * A fresh record with no key, no file and status NONE, for lookups that find nothing.
     */
    public static CacheItem empty() {
        // Each call returns a new instance, so a caller may change it without affecting any other
        // lookup.
        return new CacheItem();
    }
}
