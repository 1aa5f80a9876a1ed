/*
 * Keeps per-URI CacheItems in an access-ordered LinkedHashMap capped at a fixed count, and saves
 * them as a binary record stream that read restores in the same order. Every setter goes through
 * obtain, which creates an item on demand, so a setter also starts tracking its key; getters never
 * create one. Evicting an item deletes its file through FileDeleter, and deletions and status
 * changes reach the two listener fields, which callers assign directly.
 */
package com.valbeto.kicik.sureler;

import android.net.Uri;
import android.os.Environment;

import com.valbeto.kicik.sureler.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file by key (the URI). Past its size it drops its least recently used item
 * and deletes that item's file. The service, the downloader's receivers and the updater reach it
 * from different threads, so each access holds the map's lock.
 */
public class AudioCacheMap
{
    /**
     * Called on the main thread, from FileDeleter's callback, once the evicted item's file delete
     * has been tried.
     */
    public interface DeleteListener
    {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * A map that holds nothing, for a cache that has none yet.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Each is read into a local before use, so the null check and the call see the same value.
     */
    DeleteListener deleteListener;
    StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    /**
     * size is the most items kept; with 0, as EMPTY uses, each new key is dropped as soon as it is
     * put.
     */
    public AudioCacheMap(final int size, final DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // In access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
            {
                // Runs after every insertion. Example with size 2: put a, put b, get a, then put c
                // evicts b, because the get moved a behind b.
                if (size() <= size)
                    return false;
                // The evicted entry's file is deleted too, unless its path is still empty.
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path)
    {
        // An item that never got a path has no file to delete.
        if (path.length() == 0)
            return;

        // The delete runs in the background and its result arrives later, after the item has
        // already left the map.
        new FileDeleter(new FileDeleter.DeleteCallback()
        {
            @Override public void onDeleted(boolean success)
            {
                final DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDelete(key, path, success);
            }
        }).execute(path);
    }

    /**
     * Every caller holds the map's lock. A get of a known key counts as an access and moves it to
     * the most recently used end; inserting a new key may evict another.
     */
    private CacheItem obtain(final String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(final String key)
    {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(final String key)
    {
        final CacheItem item = items.get(key);
        // An untracked key gets a blank item that is not stored, so changing it does not change
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    public void setStatus(final String key, final CacheStatus status)
    {
        synchronized (this)
        {
            // Starts tracking the key if it was untracked.
            obtain(key).status = status;
        }
        // Called outside the lock: the listener broadcasts.
        final StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(final String key, final int progress)
    {
        obtain(key).progress = progress;
    }

    /**
     * Not atomic: each step takes the lock on its own, and only the status change reaches the
     * listener.
     */
    public void setProgressAndStatus(final String key, final int progress, final CacheStatus status)
    {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setKeep(final String key, final boolean keep)
    {
        obtain(key).keep = keep;
    }

    public synchronized void setPath(final String key, final String path)
    {
        obtain(key).path = path;
    }

    /**
     * True for a tracked item that is kept, whatever its path.
     */
    public synchronized boolean hasFile(final String key)
    {
        final CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    public synchronized String getFilePath(final String key)
    {
        final CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void mergeFrom(final AudioCacheMap other)
    {
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        final Map<String, CacheItem> otherItems;
        synchronized (other)
        {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            // Existing keys win. The CacheItem objects themselves are shared, so later changes
            // through either map show in both; added keys go to the most recently used end and may
            // evict this map's oldest items.
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The folder that downloads go to, on the shared storage, which needs no Context.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * The last segment of a URI or path, with what a file name can't hold replaced; a URI without
     * one gets its hash.
     */
    public String getCacheFileName(final String name)
    {
        // Example: "/audio/sure 1.mp3" gives "sure 1.mp3", which becomes "sure_1.mp3". A name with
        // no path segment gives the hex form of its hashCode, so equal names always get the same
        // fallback.
        final String segment = Uri.parse(name).getLastPathSegment();
        return segment == null || segment.length() == 0 ? Integer.toHexString(name.hashCode()) :
            segment.replaceAll("[^\\w.-]", "_");
    }

    /**
     * A path in the folder for the key's download that no other item uses.
     */
    public synchronized String getTempFilePath(final String key)
    {
        final String name = getCacheFileName(key);
        String path = new File(getDirectory(), name).getAbsolutePath();
        // If another key already uses .../sure.mp3, this key gets .../1-sure.mp3, then 2-sure.mp3
        // and so on. A path that this key itself holds counts as free.
        for (int i = 1; isUsedByOther(path, key); i++)
            path = new File(getDirectory(), i + "-" + name).getAbsolutePath();
        return path;
    }

    private boolean isUsedByOther(final String path, final String key)
    {
        // Iterating does not count as an access, so the eviction order stays unchanged.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (!entry.getKey().equals(key) && entry.getValue().path.equals(path))
                return true;
        return false;
    }

    /**
     * Writes the items, least recently used first, so that read keeps their order.
     */
    public synchronized void write(final OutputStream stream) throws IOException
    {
        final DataOutputStream out = new DataOutputStream(stream);
        // Layout: an int count, then for each item its key, path and status name as modified
        // UTF-8, its progress as an int and keep as a boolean. read consumes them in this order,
        // and writeUTF throws for a string longer than 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.keep);
        }
        // Flushed but not closed, so the caller still owns the stream.
        out.flush();
    }

    public synchronized void read(final InputStream stream) throws IOException
    {
        final DataInputStream in = new DataInputStream(stream);
        // A count of zero or less reads nothing. Records merge into what the map already holds,
        // each one overwriting an item with the same key; when the count is above capacity, the
        // earliest records are evicted as later ones arrive.
        for (int count = in.readInt(); count > 0; count--)
        {
            final CacheItem item = obtain(in.readUTF());
            item.path = in.readUTF();
            try
            {
                item.status = CacheStatus.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e)
            {
                // An unknown status name becomes an IOException, so callers treat a bad file like
                // a failed read. Items read before it stay in the map.
                throw new IOException(e);
            }
            item.progress = in.readInt();
            item.keep = in.readBoolean();
        }
    }
}
