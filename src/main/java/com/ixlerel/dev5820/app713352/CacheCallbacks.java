package com.ixlerel.dev5820.app713352;

/**
 * Access to the download cache records, keyed by the track's source URI.
 */
public interface CacheCallbacks {

    interface CacheItemListener {

        /**
         * Reports the new status of the cache item with this source URI.
         */
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setItemSize(String fromUri, int size);

    void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    /**
     * Records whether the downloaded file of the item is present.
     */
    void setItemFlag(String fromUri, boolean hasFile);

    /**
     * The directory downloads are written to.
     */
    String getCacheDirectory();

    /**
     * A copy of the item's record, or CacheItem.empty() when there is none.
     */
    CacheItem getItem(String fromUri);

    /**
     * True when the cache holds a record for the item.
     */
    boolean isItemSaved(String fromUri);

    /**
     * True when the item's record points at a local file.
     */
    boolean isCached(String fromUri);

    /**
     * The local file path of the item, or "" when it has none.
     */
    String getFilePath(String fromUri);

    /**
     * The last path segment of the item's local file, or "".
     */
    String getItemName(String fromUri);
}
