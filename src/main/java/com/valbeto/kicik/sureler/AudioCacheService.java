/*
 * Keeps a current AudioCacheMap of downloaded audio items and hands the actual work to other
 * services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write
 * cache files, and AudioCacheUpdater records downloads for other cache files. It starts those
 * services with intents and learns how they ended through local broadcasts, handled by four inner
 * receivers that update item statuses, a set of pending download keys and a foreground counter,
 * and then send AudioCache broadcasts of their own. download() raises the counter and puts the
 * service in the foreground. Download outcomes lower the counter, and at zero the service saves if
 * anything changed and leaves the foreground. A static registry maps cache file names to maps, and
 * the loader and saver reach maps through it by name.
 */
package com.valbeto.kicik.sureler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.valbeto.kicik.sureler.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Process-wide registry from cache file name to map, created lazily by registerCache, so
     * getCache returns null until the first registration. startSaving registers a map here and
     * then gives the saver only the file name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * The four receivers are non-null only while registered with broadcastManager. onCreate checks
     * for null to avoid registering twice, and onDestroy unregisters them and sets them back to
     * null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate. Every broadcast sent or received here goes through this local manager, so
     * it stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name under which cacheMap is registered, set by switchCache. SAVE_CACHE and LOAD_CACHE fall
     * back to it when no name is given. download() also attaches it to each download, so the
     * receiver can tell this cache's downloads from those of other cache files.
     */
    String currentFileName =  "";
    /**
     * Name of the save in progress, or empty. It makes saves single-flight per name, and saver
     * broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * When the running save started. Its SAVED broadcast makes this the last save time, so changes
     * made while it ran still count as unsaved.
     */
    private long savingStartTime;
    /**
     * Name of the load in progress, or empty. startLoading skips a second load of the same name.
     * Loader CANCELLED, ERROR and FILE_NOT_FOUND are only reported when they match this name.
     */
    private String loadingFileName;
    /**
     * A load to run once the running save ends. Each saver outcome starts it and clears it, and
     * startLoading clears it when it starts the same name.
     */
    private String queuedFileName = "";
    /**
     * Start time of the last save that succeeded, copied from savingStartTime. hasChanged compares
     * it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Set on every status change reported by the map and on every load or merge. A value later
     * than lastSaveTime means there is unsaved work.
     */
    private long lastChangeTime;
    /**
     * Keys of downloads that are counted in foregroundCount. Every removal path drops an emptied
     * set back to null, so null means no pending downloads, and isPending checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of downloads holding the service in the foreground. Each path that lowers it resets a
     * value at or below zero to 0 before saving and calling stopForeground.
     */
    private int foregroundCount;
    /**
     * Built once by getNotificationBuilder and reused. Progress updates and download() change its
     * text on this shared builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Optional extra listener. statusListener forwards each change to it after broadcasting, when
     * it is non-null.
     */
    private StatusListener listener;


    /**
     * Receives FileDownloader broadcasts and mirrors them onto cacheMap, the foreground counter
     * and AudioCache broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.exampledev.kicik.sureler.extra.AUDIO_CACHE_FILENAME");
            // A download counts as current when its AUDIO_CACHE_FILENAME equals currentFileName. A
            // missing name counts as not current. Each branch below still accepts a non-current
            // download whose key the current map tracks.
            boolean isCurrent = audioCacheFileName != null ? audioCacheFileName.equals(currentFileName) : false;

            // DOWNLOADING has no return, so execution falls through to the other action checks,
            // and none of them match.
            if ("com.exampledev.kicik.sureler.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FROM_URI");
                // A download started elsewhere is counted and marked pending here, as download()
                // did neither, so its end releases only its own count. The set ignores duplicates.
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key)))
                {
                    // TO_PATH may be null. It is passed on unchanged in the rebroadcast.
                    String path = intent.getStringExtra("com.exampledev.kicik.sureler.extra.TO_PATH");

                    // setStatus reaches statusListener, which stamps lastChangeTime and sends
                    // STATUS_CHANGE. So merely starting a download makes the cache count as
                    // changed.
                    cacheMap.setStatus(key, CacheStatus.DOWNLOADING);
                    // Example: download() raises the count to 1 and marks the key pending. When
                    // DOWNLOADING arrives, isPending is true and the count stays at 1, so the
                    // single DOWNLOADED later lowers it back to 0.
                    if (!isPending(key))
                        foregroundCount++;
                    addPendingDownload(key);

                    // Rebroadcasts the start under the AudioCache action, with the same key and
                    // destination path.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.exampledev.kicik.sureler.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // Handles the finished download in two parts. The first updates the current map when
            // it is involved. The second forwards non-current downloads to the updater. A tracked
            // key from another cache file goes through both.
            if ("com.exampledev.kicik.sureler.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    // The map only changes when this cache owns the download or already tracks the
                    // key. Otherwise only the updater forwarding below runs.
                    if (isCurrent || cacheMap.isTracked(key))
                    {
                        String path = intent.getStringExtra("com.exampledev.kicik.sureler.extra.TO_PATH");

                        // The item is flagged as kept and marked DOWNLOADED before autoplay fires,
                        // so the intent that plays it sees a finished item.
                        cacheMap.setKeep(key, true);
                        cacheMap.setStatus(key, CacheStatus.DOWNLOADED);

                        // The autoplay PendingIntent is sent here from the broadcast. If its
                        // sender has cancelled it, CanceledException is swallowed and the rest of
                        // the handling still runs.
                        boolean autoplay = intent.getBooleanExtra("com.exampledev.kicik.sureler.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra( "com.exampledev.kicik.sureler.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try { autoplayIntent.send(); }
                                catch (CanceledException e) { }
                            }
                        }

                        // This is read before the key leaves pendingDownloads, because afterwards
                        // isPending would be false. The decrement would then be lost and the
                        // service would stay in the foreground.
                        boolean needsDecrement = isCurrent || isPending(key);
                        // Removing the last key sets the set back to null, which keeps the rule
                        // that null means nothing is pending.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // DOWNLOADED is rebroadcast whether or not a count is released, so
                        // listeners always hear about a tracked download.
                        broadcastDownloaded(key, path);

                        // Example: with two pending downloads the count is 2. The first DOWNLOADED
                        // leaves 1 and does nothing else. The second leaves 0, which starts a save
                        // if anything changed and removes the notification through
                        // stopForeground(true).
                        if (needsDecrement)
                        {
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded by the updater service
                    if (!isCurrent)
                    {
                        // Here the broadcast names another cache file, or none at all. That record
                        // is left to AudioCacheUpdater rather than to cacheMap.
                        String path = intent.getStringExtra("com.exampledev.kicik.sureler.extra.TO_PATH");

                        // The updater needs a cache name, a key and a path. If any is missing or
                        // empty, the whole onReceive ends here with nothing forwarded.
                        if (audioCacheFileName == null || audioCacheFileName.isEmpty() ||
                            key == null || key.isEmpty() ||
                            path == null || path.isEmpty())
                            return;

                        // The explicit intent carries the SET_DOWNLOADED action, so the updater
                        // knows which operation to run.
                        Intent service = new Intent("com.exampledev.kicik.sureler.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                AudioCacheUpdater.class);

                        // All of the downloader's extras are copied first, including any autoplay
                        // ones. The three puts below then set the names the updater reads,
                        // overriding any copies.
                        service.putExtras(intent.getExtras());

                        service.putExtra("com.exampledev.kicik.sureler.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        service.putExtra("com.exampledev.kicik.sureler.extra.KEY", key);
                        service.putExtra("com.exampledev.kicik.sureler.extra.PATH", path);

                        // On API 26 and later this is a foreground-service start, so the platform
                        // expects the updater to call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, service);
                    }
                }

                return;
            }

            // Progress goes only to the notification. It changes neither the map nor
            // lastChangeTime.
            if ("com.exampledev.kicik.sureler.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key)))
                {
                    // Both byte counts default to 0 when missing.
                    long progress = intent.getLongExtra("com.exampledev.kicik.sureler.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.exampledev.kicik.sureler.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.exampledev.kicik.sureler.extra.TO_PATH");

                    // Only the file name is shown. Example: "/x/y/song.mp3" becomes "song.mp3". A
                    // path with no '/' is split on '\' instead, and a bare name is kept whole.
                    if (path == null)
                        path = "";
                    else
                    {
                        int pathSep = path.lastIndexOf('/');

                        if (pathSep < 0)
                            pathSep = path.lastIndexOf('\\');

                        if (pathSep >= 0)
                            path = path.substring(pathSep + 1);
                    }

                    // Byte counts are cast to int for the progress bar. When no total was sent,
                    // setProgress(0, 0, false) shows no bar, which is how NotificationCompat
                    // removes one.
                    Notification notification = getNotificationBuilder()
                        .setContentText(path)
                        .setProgress((int) total, (int) progress, false)
                        .build();

                    // The same id is used by startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // A cancelled download is marked CANCELLED but, unlike DOWNLOADED, is not forwarded to
            // the updater or rebroadcast.
            if ("com.exampledev.kicik.sureler.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key)))
                {
                    cacheMap.setStatus(key, CacheStatus.CANCELLED);
                    // A count is released only for a download this cache owns or has counted. A
                    // tracked key from another cache that was never counted leaves the counter
                    // alone.
                    if (isCurrent || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Errors follow the same counting rule as cancellation, and a failure is reported
            // whether or not a count is released.
            if ("com.exampledev.kicik.sureler.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.isTracked(key)))
                {                    
                    // The ERROR status is set first, so STATUS_CHANGE goes out before the
                    // AudioCache ERROR broadcast.
                    cacheMap.setStatus(key, CacheStatus.ERROR);

                    String message = intent.getStringExtra("com.exampledev.kicik.sureler.extra.ERROR_MESSAGE");
                    // A non-empty message is sent with the key under the FILE extra. Otherwise
                    // broadcastError sends an empty FILE.
                    if (message != null && message.length() > 0)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.exampledev.kicik.sureler.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.ERROR_MESSAGE", message);
                        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.FILE", key);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                        broadcastError();

                    // Same release as CANCELLED. Without it, one failed download would keep the
                    // foreground notification up for good.
                    if (isCurrent || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives the outcome of AudioCacheUpdater runs. These broadcasts name items under KEY, not
     * FROM_URI, and they never touch cacheMap.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Autoplay is honoured here as well, since the updater received the downloader's
            // extras, autoplay ones included.
            if ("com.exampledev.kicik.sureler.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.exampledev.kicik.sureler.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.exampledev.kicik.sureler.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.exampledev.kicik.sureler.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra( "com.exampledev.kicik.sureler.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try { autoplayIntent.send(); }
                            catch (CanceledException e) { }
                        }
                    }

                    // A key that is still pending here releases one count. Otherwise, typically
                    // when DOWNLOADED already released it, only the DOWNLOADED broadcast goes out.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // DOWNLOADED is broadcast on both paths, so listeners are told even when
                        // no count is held for the key.
                        broadcastDownloaded(key, path);

                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
                return;
            }

            // Updater cancellations and errors send no broadcast. They only release a count when
            // the key is still pending.
            if ("com.exampledev.kicik.sureler.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.exampledev.kicik.sureler.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // Same rule as CANCELLED: without a pending key, nothing happens.
            if ("com.exampledev.kicik.sureler.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.exampledev.kicik.sureler.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Size given to every AudioCacheMap this service constructs, including replacements made in
     * switchCache and onCreate.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Registers a map under a name, or with a null map removes the name. Nulls are filtered first
     * because ConcurrentHashMap accepts neither null keys nor null values.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        // An empty or null name is ignored without creating the registry.
        if (filename == null || filename.length() == 0)
            return;

        // The registry is created on the first call, even when that call only removes.
        if (caches == null)
            caches = new ConcurrentHashMap<>();

        if (cache != null)
            caches.put(filename, cache);
        else
            caches.remove(filename);
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone. Example:
     * "a.cache" is stored as "notfound_a.cache" = true.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() == 0)
            return;

        // The null checks make this quietly do nothing if preferences or an editor cannot be had.
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;

        String key = "notfound_" + filename;

        editor.putBoolean(key, true);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so this method does not block on storage.
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver for one file name. While a save of that name is running, further
     * requests are dropped, so quick repeated saves result in one write.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        // An empty name makes this a no-op. That is how saveIfChanged does nothing before any
        // cache is current.
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(savingFileName))
            return;

        Intent saver = new Intent(this, AudioCacheSaver.class);

        // The map must be in the registry before the saver starts, because the intent carries only
        // the file name.
        registerCache(filename, cache);

        saver.putExtra("com.exampledev.kicik.sureler.extra.FILENAME", filename);
        savingFileName = filename;
        // The start time is stamped before the saver runs. The SAVED handler copies it into
        // lastSaveTime, so edits made during the save stay newer.
        savingStartTime = System.currentTimeMillis();

        // On API 26 and later the saver must call startForeground soon after this start.
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Returns null for an empty name, before the first registration, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        return filename == null || filename.length() == 0 || caches == null ? null :
            caches.get(filename);
    }

    /**
     * Saves the current map under currentFileName, but only when a status change or load happened
     * after the last good save.
     */
    private void saveIfChanged()
    {
        if (!hasChanged())
            return;

        startSaving(currentFileName, cacheMap);
    }

    /**
     * False for a null key or when nothing is pending at all.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Creates the set on first use. Adding a key that is already there changes nothing, so
     * repeated calls for one key keep one entry.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * Attached to every map this service creates or adopts. Deletions made by the map are reported
     * as DELETED, and failures as ERROR with a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener cacheListener =
        new AudioCacheMap.DeleteListener()
    {
        @Override public void onDelete(String key, String path, boolean success)
        {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The current map, replaced by switchCache and by merges and set to null by onDestroy. Public
     * methods check it for null. Field initializers run in order, so cacheListener already exists
     * here but statusListener does not, and onCreate attaches it later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);

    /**
     * Shared status listener. Every status change it hears marks the cache as changed, so the next
     * saveIfChanged writes it.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override public void onStatusChanged(String filename, CacheStatus status)
        {
            // Changes are stamped before broadcasting, so a save started by a receiver of
            // STATUS_CHANGE already counts them.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.exampledev.kicik.sureler.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.FILE", filename);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null)
                listener.onStatusChanged(filename, status);
        }
    };

    /**
     * Receives AudioCacheLoader outcomes, both for ordinary loads and for merge-and-delete loads
     * flagged by MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.exampledev.kicik.sureler.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // With MERGE_AND_DELETE, a file other than the current one is folded into the
                    // cache and then thrown away.
                    boolean merge = intent.getBooleanExtra("com.exampledev.kicik.sureler.extra.MERGE_AND_DELETE", false);
                    if (merge)
                    {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean deleteCache = false;
                        // Merging a file into itself is skipped. So is a file the loader did not
                        // leave in the registry.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
                        {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null)
                            {
                                // The loaded map takes over this service's listeners, so its later
                                // changes and deletions are reported here.
                                cache.deleteListener = cacheListener;
                                cache.statusListener = statusListener;
                                // The loaded map takes in the current map's entries. It is then
                                // registered under currentFileName, so saves write the combined
                                // result to the current file.
                                if (cache != cacheMap && cacheMap != null)
                                    cache.mergeFrom(cacheMap);
                                // From here on the merged map is the one all public methods and
                                // receivers work on.
                                cacheMap = cache;
                                registerCache(currentFileName, cacheMap);

                                // Once a merge happens, the source file is deleted asynchronously
                                // and its result ignored. The name is marked not found in
                                // preferences and dropped from the registry, so getCache no longer
                                // returns it.
                                deleteCache = true;
                                File cacheFileInfo = getFileStreamPath(filename);
                                final String cacheFilePath = cacheFileInfo.getAbsolutePath();
                                if (cacheFileInfo.exists())
                                {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                                    {
                                        @Override public void onDeleted(boolean success)
                                            { }
                                    });
                                    deleter.execute(cacheFilePath);
                                }
                                // The name is marked not found even when the file had already
                                // disappeared.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null)
                                    caches.remove(filename);
                            }
                        }
                        
                        // The merged map is stamped as changed, so the next saveIfChanged writes
                        // the combined cache.
                        if (deleteCache)
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A load for a file that is not current stays in the registry, where the
                        // loader put it, and is only reported.
                        if (filename.equals(currentFileName))
                        {
                            // With autosave true, the registered map for this name is adopted and
                            // the previous map's entries are merged into it when they differ.
                            switchCache(filename, true);

                            // A load that finished on its own no longer needs to wait in the
                            // queue.
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                        else if (filename.equals(loadingFileName))
                        {
                            // A load for a name that is not current, but was started here, is only
                            // reported as loaded.
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            // Cancellations are reported only for the load this service started, and they free the
            // name for another load.
            if ("com.exampledev.kicik.sureler.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            // For merge loads, a missing file is simply marked not found with no error broadcast.
            // Ordinary loads report a generic error.
            if ("com.exampledev.kicik.sureler.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FILENAME");
                // Merge loads never match loadingFileName here, so only the preference mark is
                // made for them.
                boolean merge = intent.getBooleanExtra("com.exampledev.kicik.sureler.extra.MERGE_AND_DELETE", false);
                if (merge)
                    markNotFound(AudioCacheService.this, filename);
                else
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            // Failed merge loads are dropped silently. Ordinary ones send the generic ERROR
            // without naming the file.
            if ("com.exampledev.kicik.sureler.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.exampledev.kicik.sureler.extra.MERGE_AND_DELETE", false);
                if (!merge && filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
        }
    }

    /**
     * Receives AudioCacheSaver outcomes. Each one for the running save clears savingFileName and
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.exampledev.kicik.sureler.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // Example: a save starts at 1000, a status changes at 1500, and SAVED arrives
                    // at 2000. lastSaveTime becomes 1000, so 1500 > 1000 keeps hasChanged true.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFileName =  "";

                    // A queued load starts only after the save has ended, so that load cannot
                    // overlap the save.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            // A cancelled save leaves lastSaveTime alone, so the unsaved changes are still seen as
            // unsaved.
            if ("com.exampledev.kicik.sureler.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName =  "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            // A failed save reports only the generic ERROR and, as with a cancellation, keeps the
            // cache marked as changed.
            if ("com.exampledev.kicik.sureler.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName =  "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Makes filename the current cache. When nothing is registered under it, an empty map is
     * registered and a load started. When LOADED for that name arrives, the receiver calls this
     * again with autosave true and adopts whatever is registered under the name.
     */
    final void switchCache(String filename, boolean autosave)
    {
        // A null or empty name finds nothing, and startLoading then ignores it, but an empty map
        // still replaces the current one.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null)
        {
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);
            cacheMap.statusListener = statusListener;

            registerCache(filename, cacheMap);

            startLoading(filename);
        }
        else
        {
            newCache.deleteListener = cacheListener;
            newCache.statusListener = statusListener;

            // Entries are merged only with autosave, and never from a map into itself. In the
            // fresh-map path above, the previous map's entries are not carried over.
            if (autosave && cacheMap != null && newCache != cacheMap)
                newCache.mergeFrom(cacheMap);

            cacheMap = newCache;
        }

        // The name is updated last, so it always refers to the map just installed.
        currentFileName = filename;
    }

    /**
     * Each bind returns a new ServiceBinder around this instance, so clients call AudioCacheApi
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up notifications and the current map, then registers the four receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkUtils.isAvailable, used by download(), needs this application context.
        NetworkUtils.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is swapped for a real one here, so no changes are made on it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize(), cacheListener);

        // Attached here because the field initializer ran before statusListener existed.
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered once. The null checks stop a second registration
        // if onCreate runs again on the same object.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.exampledev.kicik.sureler.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.exampledev.kicik.sureler.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.exampledev.kicik.sureler.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.exampledev.kicik.sureler.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.exampledev.kicik.sureler.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.exampledev.kicik.sureler.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.exampledev.kicik.sureler.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.exampledev.kicik.sureler.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Registering the saver receiver starts with no save tracked.
            savingFileName =  "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.exampledev.kicik.sureler.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.exampledev.kicik.sureler.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.exampledev.kicik.sureler.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.exampledev.kicik.sureler.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName =  "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.exampledev.kicik.sureler.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.exampledev.kicik.sureler.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.exampledev.kicik.sureler.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters first, then saves and detaches the map, so nothing handled after this point
     * changes this instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName =  "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName =  "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This save's SAVED broadcast is no longer received, because the saver receiver is already
        // gone.
        saveIfChanged();

        if (cacheMap != null)
        {
            // The map may still be in the static registry, so its listeners are cleared to stop it
            // calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Does nothing beyond the default, so the map is kept under memory pressure.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches start commands by action. START and SET_ITEM only start the service and run
     * nothing else.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action is read without a null check, so every start intent must carry an action.
        String action = intent.getAction();

        // Unknown actions fall through and only the return value applies.
        if (action.equals("com.exampledev.kicik.sureler.AudioCache.action.START"))
            { }
        else
        if (action.equals("com.exampledev.kicik.sureler.AudioCache.action.SAVE_CACHE"))
        {        	
            String filename = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when
            // hasChanged is true. An empty name with no current file leads to a no-op in
            // startSaving.
            boolean onlyIfChanged = intent.getBooleanExtra("com.exampledev.kicik.sureler.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged())
                saveCache(filename);
        }
        else
        if (action.equals("com.exampledev.kicik.sureler.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            // Loading by name does not make that file current. That happens only when LOADED names
            // currentFileName.
            startLoading(filename);
        }
        else
        if (action.equals("com.exampledev.kicik.sureler.AudioCache.action.SET_ITEM"))
            { }
        else
        if (action.equals("com.exampledev.kicik.sureler.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.exampledev.kicik.sureler.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.exampledev.kicik.sureler.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.exampledev.kicik.sureler.extra.AUTOPLAY_INTENT");

            download(key, overwrite, autoplay, autoplayIntent);
        }
        else
        if (action.equals("com.exampledev.kicik.sureler.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.exampledev.kicik.sureler.extra.FROM_URI");

            delete(key);
        }

        // After being killed, the service is not recreated merely to run again without a new
        // start.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the platform call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Every call raises the count by one. Reusing the same id updates the existing foreground
     * notification rather than adding another.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once for the "audio_cache" channel as an ongoing notification without a timestamp.
     * setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Starts AudioCacheLoader for a name. An empty name, or the load already in progress, is
     * ignored.
     */
    final void startLoading(String filename)
    {
        // Only a repeat of the running load is dropped. A load of another name replaces
        // loadingFileName, so outcomes of the earlier load are then ignored.
        if (filename == null || filename.length() == 0 || filename.equals(loadingFileName))
            return;

        Intent loader = new Intent(this, AudioCacheLoader.class);

        loader.putExtra("com.exampledev.kicik.sureler.extra.FILENAME", filename);
        loadingFileName = filename;
        // The loader is started with plain startService, unlike the saver and updater.
        startService(loader);

        // Starting the queued name by any route removes it from the queue, so it does not run
        // twice.
        if (filename.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * The broadcast helpers below all go through the local manager with the default category,
     * which each receiving filter must also carry.
     */
    final void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.kicik.sureler.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.kicik.sureler.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.kicik.sureler.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.kicik.sureler.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.kicik.sureler.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when download() finds the file already on disk. No download is started and no count is
     * raised.
     */
    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.kicik.sureler.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The FILE extra is empty, so receivers cannot link this error to an item or cache file.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.kicik.sureler.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Puts the item key under FILE, matching the ERROR branch in FileDownloaderReceiver.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.exampledev.kicik.sureler.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.exampledev.kicik.sureler.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     * startSaving then also registers the map under that name.
     */
    final void saveCache(String filename)
    {
        startSaving(filename, cacheMap);
    }

    // True when the cache changed after it was last saved
    private boolean hasChanged()
    {
        // Both times start at 0, so a cache that has seen no change since construction never
        // reports changed.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * These setters forward to the current map and do nothing after onDestroy. Status changes
     * still reach statusListener through the map.
     */
    @Override
    public final void setProgress2(String key, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public final void setProgressAndStatus(String key, int progress, CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(key, progress, status);
    }

    @Override
    public final void setStatus(String key, CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public final boolean downloadDefault(String key)
    {
        return download(key, false, false, null);
    }
    
    /**
     * Returns true when the download is already pending, the file is already on disk, or a new
     * download was started. Returns false for a bad key, no map, or no network.
     */
    @Override
    public final boolean download(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // This comes before validation, so a repeat request for a pending key returns true without
        // starting a second download or raising the count again.
        if (isPending(key))
            return true;
        if (cacheMap == null || key == null || key.length() <= 0)
            return false;

        // With overwrite false, an item the map says has a file is only trusted once the file
        // exists on disk. A missing file falls through to a new download.
        if (!overwrite && cacheMap.hasFile(key))
        {
            final String path = cacheMap.getFilePath(key);
            // The file already exists, so the item is set READY and ALREADY_IN_CACHE is sent
            // instead of downloading.
            if (new File(path).exists())
            {
                cacheMap.setStatus(key, CacheStatus.READY);

                broadcastAlreadyInCache(key, path);

                return true;
            }
        }

        // Without a network nothing is queued and the item's status is left as it was.
        if (!NetworkUtils.isAvailable())
            return false;

        // QUEUED is set before the directory is created and the downloader started, so listeners
        // see it first.
        cacheMap.setStatus(key, CacheStatus.QUEUED);

        new File(cacheMap.getDirectory()).mkdirs();

        // The item's path is pointed at the temporary path before TO_PATH is read back from the
        // map below.
        String path = cacheMap.getTempFilePath(key);
        cacheMap.setPath(key, path);

        Intent downloaderService = new Intent(this, FileDownloader.class);
        downloaderService.putExtra("com.exampledev.kicik.sureler.extra.FROM_URI", key);
        downloaderService.putExtra("com.exampledev.kicik.sureler.extra.TO_PATH", cacheMap.getFilePath(key));
        downloaderService.putExtra("com.exampledev.kicik.sureler.extra.ACCEPT_HEADER", "audio/*");

        downloaderService.putExtra("com.exampledev.kicik.sureler.extra.AUTOPLAY", autoplay);

        // Tags the download with the cache that asked for it. A later switch to another file then
        // sends its result through the updater path.
        downloaderService.putExtra("com.exampledev.kicik.sureler.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloaderService.putExtra("com.exampledev.kicik.sureler.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null)
            downloaderService.putExtra("com.exampledev.kicik.sureler.extra.AUTOPLAY_INTENT", autoplayIntent);

        // The downloader always gets OVERWRITE false. The overwrite argument only decides whether
        // the in-cache check above runs.
        downloaderService.putExtra("com.exampledev.kicik.sureler.extra.OVERWRITE", false);

        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        downloaderService.putStringArrayListExtra("com.exampledev.kicik.sureler.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        // Foreground starts only for a download that is started here, so every raise of the count
        // has a download whose end lowers it.
        final Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // The text is reset to empty because the builder is shared and may still show the last
        // progress file name.
        startForegroundNotification(notification);

        startService(downloaderService);

        // The key is marked pending after the count is raised. A later DOWNLOADING for it then
        // finds it pending and does not count it again.
        addPendingDownload(key);

        return true;
    }

    @Override
    public final String getCacheDirectory()
    {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Returns false when there is no map or the key has no file. Otherwise returns true, even
     * though the file delete itself runs asynchronously.
     */
    @Override
    public final boolean delete(final String key)
    {
        if (cacheMap == null || key == null || key.length() == 0 || !cacheMap.hasFile(key))
            return false;

        final String path = cacheMap.getFilePath(key);
        // An item with no path is reported as deleted without changing anything.
        if (path == null || path.length() <= 0)
            return true;

        File file = new File(path);
        // Only an existing file is deleted in the background. The DELETED or ERROR broadcast and
        // the status reset wait for the callback.
        if (file.exists())
        {
            // The callback may come after onDestroy has cleared cacheMap, so it updates this map.
            final AudioCacheMap cache = cacheMap;
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override public void onDeleted(boolean success)
                {
                    if (success)
                    {
                        cache.setKeep(key, false);
                        cache.setStatus(key, CacheStatus.READY);

                        broadcastDeleted(key, path);
                    }
                    else
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            });
            deleter.execute(path);
        }
        else
        {
            // A file already gone from disk is treated as deleted at once: the item is no longer
            // kept and goes back to READY, with no broadcast.
            cacheMap.setKeep(key, false);
            cacheMap.setStatus(key, CacheStatus.READY);
        }

        return true;
    }

    /**
     * After onDestroy these getters return the empty item, false or an empty string instead of
     * failing.
     */
    public final CacheItem getCacheItem(String key)
    {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key)
    {
        return cacheMap != null ? cacheMap.isTracked(key) : false;
    }

    @Override
    public final boolean hasFile(String key)
    {
        return cacheMap != null ? cacheMap.hasFile(key) : false;
    }

    @Override
    public final String getFilePath(String key)
    {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    @Override
    public final void setKeep(String key, boolean keep)
    {
        if (cacheMap != null)
            cacheMap.setKeep(key, keep);
    }

    /**
     * Delegates to the current map; returns an empty string after onDestroy.
     */
    @Override
    public final String getCacheFileName(String filename)
    {
        return cacheMap != null ? cacheMap.getCacheFileName(filename) : "";
    }
}
