/*
 * Mutable record of one cached URI; AudioCacheMap guards it with its lock and saves all four
 * fields. A new item is READY, with an empty path, zero progress and keep false.
 */
package com.valbeto.kicik.sureler;

/**
 * What the cache knows of one URI: the file that holds it, its download status and progress, and
 * whether the file is kept.
 */
public class CacheItem
{
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean keep;

    /**
     * A new item, for a key that the cache does not track.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
