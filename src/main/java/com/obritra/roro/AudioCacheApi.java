/*
 * Declares the callback AudioCacheMap invokes after setStatus or setItemState stores an item's new
 * status.
 */
package com.obritra.roro;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheItemState status);
    }
}
