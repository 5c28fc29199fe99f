/*
 * A mutable record whose public fields AudioCacheMap reads and sets directly, and writes out as
 * one tab-separated line per item.
 */
package com.obritra.roro;

/**
 * One cached URL: the name of its file in the cache folder and the state of its download.
 */
public class CacheItem {

    public enum CacheItemState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String filename = "";
    public int size;
    public int progress;
    /**
     * isCached checks this flag, not status.
     */
    public boolean completed;
    public CacheItemState status = CacheItemState.READY;

    /**
     * Stands for "no item"; a new one every time, so changing it changes no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
