/*
 * Declares the cache's listener type, which is told a track key and its new CacheState.
 */
package com.quanevia.app;

/**
 * The audio cache as offered by AudioCacheService.
 */
public interface CacheApi {

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
