/*
 * Applies one finished download, on the IntentService worker thread and in the foreground, to a
 * cache file that may not be loaded. It uses the map already registered under
 * AUDIO_CACHE_FILENAME, or else reads that private file into a fresh map. It then marks KEY,
 * writes the whole map back and registers it. The result broadcast repeats KEY, PATH and both
 * autoplay extras, so a receiver can start playing the new file.
 */
package com.valbeto.kicik.sureler;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.valbeto.kicik.sureler.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished for a cache file other than the current one: KEY's file is
 * PATH, kept and DOWNLOADED. It changes that file's registered map, else the map in the file, else a
 * new map, then writes the file and registers the map.
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Written in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Uses AudioCacheSaver's notification under its own id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Only SET_DOWNLOADED is handled; any other action, or a null intent, is dropped without a
        // broadcast.
        if (intent == null || !"com.exampledev.kicik.sureler.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        final String filename = intent.getStringExtra("com.exampledev.kicik.sureler.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.exampledev.kicik.sureler.extra.KEY");
        final String path = intent.getStringExtra("com.exampledev.kicik.sureler.extra.PATH");
        String action = "com.exampledev.kicik.sureler.AudioCacheUpdater.broadcast.ERROR";
        try
        {
            // A registered map is changed in place, so holders of it see the change at once.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
            {
                // No DeleteListener, so items evicted while reading or marking delete their files
                // without notice.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(filename))
                {
                    cache.read(in);
                }
                catch (FileNotFoundException e)
                {
                    // A cache file that was never saved starts empty.
                }
            }

            // Checked after loading but before any change, so a cancelled run changes neither the
            // map nor the file.
            if (destroyed)
                action = "com.exampledev.kicik.sureler.AudioCacheUpdater.broadcast.CANCELLED";
            else
            {
                // Each setter locks on its own. On a full map, a new key evicts the least recently
                // used item and deletes its file; setStatus also calls the map's StatusListener if
                // one is set.
                cache.setPath(key, path);
                cache.setKeep(key, true);
                cache.setStatus(key, CacheStatus.DOWNLOADED);
                // The write comes before registration, so a failed write skips registerCache and
                // ends as ERROR. A map that was already registered has still been changed in
                // memory.
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
                {
                    cache.write(out);
                }
                AudioCacheService.registerCache(filename, cache);
                action = "com.exampledev.kicik.sureler.AudioCacheUpdater.broadcast.SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.KEY", key);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.PATH", path);
        // false when the request lacks it; the autoplay intent is passed through as received, null
        // included.
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.AUTOPLAY",
            intent.getBooleanExtra("com.exampledev.kicik.sureler.extra.AUTOPLAY", false));
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.AUTOPLAY_INTENT",
            (Parcelable) intent.getParcelableExtra("com.exampledev.kicik.sureler.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
