package com.ixlerel.dev5820.app713352;

/**
 * Access to the download cache records, keyed by the track's source URI (named fileName here).
 */
public interface CacheCallbacks {

    interface CacheItemListener {

        /**
         * Reports the load status of the cache item with this id.
         */
        void onItemLoaded(String id, CacheItem.Status status);
    }

    void setItemSize(String fileName, int imageSize);

    void setItemSizeAndStatus(String fileName, int imageSize, CacheItem.Status status);

    void setItemStatus(String fileName, CacheItem.Status status);

    /**
     * Records whether the downloaded file of the item is present.
     */
    void setItemFlag(String fileName, boolean hasFile);

    /**
     * The directory downloads are written to.
     */
    String getCacheDirectory();

    /**
     * A copy of the item's record, or CacheItem.empty() when there is none.
     */
    CacheItem getItem(String fileName);

    /**
     * True when the cache holds a record for the item.
     */
    boolean isItemSaved(String fileName);

    /**
     * True when the item's record points at a local file.
     */
    boolean isCached(String fileName);

    /**
     * The local file path of the item, or "" when it has none.
     */
    String getFilePath(String fileName);

    /**
     * The last path segment of the item's local file, or "".
     */
    String getItemName(String fileName);
}
