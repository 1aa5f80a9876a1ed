/*
 * Declares what a caller bound to the audio cache can do with an item by key: set its progress,
 * status and keep flag, start or delete its download, look up its file path and file name, and get
 * the cache folder.
 */
package com.valbeto.kicik.sureler;

import android.app.PendingIntent;

import com.valbeto.kicik.sureler.CacheItem.CacheStatus;

/**
 * What AudioCacheService offers a caller that binds to it through ServiceBinder.
 */
public interface AudioCacheApi
{
    void setProgress2(String key, int progress);
    void setProgressAndStatus(String key, int progress, CacheStatus status);
    void setStatus(String key, CacheStatus status);
    boolean downloadDefault(String key);
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    String getCacheDirectory();
    boolean delete(String key);
    boolean hasFile(String key);
    String getFilePath(String key);
    void setKeep(String key, boolean keep);
    String getCacheFileName(String filename);
}
