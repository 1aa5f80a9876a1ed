/*
 * Single-method callback, so a lambda can receive each cache item's key and its new status.
 */
package com.valbeto.kicik.sureler;

import com.valbeto.kicik.sureler.CacheItem.CacheStatus;

/**
 * Told by an AudioCacheMap of each status change, with the item's key.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheStatus status);
}
