/*
 * Loads one saved cache file on the IntentService worker thread and announces the outcome on
 * LocalBroadcastManager. The FILENAME extra names a private app file, which is read into a fresh
 * AudioCacheMap sized by AudioCacheService.defaultCacheSize(). Only a map that was read fully and
 * not cancelled is registered with AudioCacheService. The reply always carries FILENAME and the
 * request's MERGE_AND_DELETE flag, so the receiver can decide what to do with the loaded map.
 */
package com.valbeto.kicik.sureler;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and registers it with AudioCacheService
 * under that name before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Written in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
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
        if (intent == null)
            return;

        final String filename = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FILENAME");
        // The map has no DeleteListener, so files of items evicted while reading are deleted
        // without anyone being told.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String action = "com.exampledev.kicik.sureler.AudioCacheLoader.broadcast.LOADED";
        try (InputStream in = openFileInput(filename))
        {
            cache.read(in);
        }
        catch (FileNotFoundException e)
        {
            action = "com.exampledev.kicik.sureler.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = "com.exampledev.kicik.sureler.AudioCacheLoader.broadcast.ERROR";
        }

        // Cancellation overrides every outcome, errors included, and a cancelled map is never
        // registered.
        if (destroyed)
            action = "com.exampledev.kicik.sureler.AudioCacheLoader.broadcast.CANCELLED";
        else if ("com.exampledev.kicik.sureler.AudioCacheLoader.broadcast.LOADED".equals(action))
            AudioCacheService.registerCache(filename, cache);

        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.FILENAME", filename);
        // Passed through as received; false when the request lacks it.
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.exampledev.kicik.sureler.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
