/*
 * Saves one registered AudioCacheMap on the IntentService worker thread and reports SAVED, ERROR
 * or CANCELLED, with FILENAME, over LocalBroadcastManager. The map is looked up by the same name
 * it is written under, so a name that is not registered ends as ERROR and leaves the file
 * untouched. It also builds the foreground notification that AudioCacheUpdater uses.
 */
package com.valbeto.kicik.sureler;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of that
 * name. AudioCacheService starts it with startForegroundService, so it goes into the foreground
 * itself.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Written in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * On the channel that AudioCacheService makes, since it starts this service and the updater.
     */
    static Notification foregroundNotification(final Context context)
    {
        // Only a title and an icon, with no text or progress.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs in onCreate, before any intent is handled, so the service enters the foreground
        // within the time that startForegroundService allows.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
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
        // Looked up when the intent is handled, so the file gets the map as it is now, not as it
        // was when the save was requested.
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Both a missing map and a failed write leave this default.
        String action = "com.exampledev.kicik.sureler.AudioCacheSaver.broadcast.ERROR";
        // Checked only before writing; a destroy during the write still ends as SAVED or ERROR.
        if (destroyed)
            action = "com.exampledev.kicik.sureler.AudioCacheSaver.broadcast.CANCELLED";
        else if (cache != null)
        {
            // MODE_PRIVATE replaces the file's earlier contents.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
            {
                cache.write(out);
                action = "com.exampledev.kicik.sureler.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
