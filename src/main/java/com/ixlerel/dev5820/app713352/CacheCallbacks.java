package com.ixlerel.dev5820.app713352;

public interface CacheCallbacks {

    interface CacheItemListener {

        /**
         * Reports the load status of the cache item with this id.
         */
        void onItemLoaded(String id, CacheItem.Status status);
    }
}
