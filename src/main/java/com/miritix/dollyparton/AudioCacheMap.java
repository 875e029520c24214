package com.miritix.dollyparton;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The cache data of one cache file: a CacheItem per key (URI). The services read and write it from
 * the main thread and from worker threads, so every access holds the map's lock. Status changes
 * go to statusCallback outside the lock.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    // Shared placeholder map; AudioCacheService replaces it with a map of its own.
    public static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(null);

    public DeleteCallback deleteCallback;
    public AudioCache.StatusCallback statusCallback;

    private final Map< String, CacheItem > items = new HashMap< String, CacheItem >();

    public AudioCacheMap(final DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    // The item for the key, created when the key has none yet.
    private CacheItem obtain(final String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(final String key)
    {
        return items.containsKey(key);
    }

    public void setStatus(final String key, final CacheItem.CacheState state)
    {
        synchronized (this)
        {
            obtain(key).state = state;
        }

        final AudioCache.StatusCallback callback = statusCallback;
        if (callback != null)
        {
            callback.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(final String key)
    {
        final CacheItem item = items.get(key);
        return (item != null ? item.state : null);
    }

    public synchronized void setFlag(final String key, final boolean flag)
    {
        obtain(key).cached = flag;
    }

    public synchronized boolean isCached(final String key)
    {
        final CacheItem item = items.get(key);
        return (item != null && item.cached);
    }

    // "" when the key has no file.
    public synchronized String getPath(final String key)
    {
        final CacheItem item = items.get(key);
        return (item != null ? item.path : "");
    }

    public synchronized void setPath(final String key, final String path)
    {
        obtain(key).path = path;
    }

    public synchronized void setProgress(final String key, final int progress)
    {
        obtain(key).progress = progress;
    }

    public synchronized CacheItem getItem(final String key)
    {
        final CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    // The download folder: the app's cache folder, which the platform gives every app process as
    // java.io.tmpdir, so no Context is needed.
    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    // The local file for a key: the file name from the URI, after the key's hash so that equal
    // names from different URIs don't meet.
    public String generatePath(final String key)
    {
        final String name = String.format(Locale.US, "%08x-%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
        return new File(getDirectory(), name).getPath();
    }

    // Copies the other map's items into this one; on the same key the other map's item wins.
    public void mergeFrom(final AudioCacheMap other)
    {
        final Map< String, CacheItem > copy;
        synchronized (other)
        {
            copy = new HashMap< String, CacheItem >(other.items);
        }

        synchronized (this)
        {
            items.putAll(copy);
        }
    }

    // Writes the items as JSON, an object per key.
    public void writeTo(final File file) throws IOException, JSONException
    {
        final JSONObject json = new JSONObject();
        synchronized (this)
        {
            for (final CacheItem item : items.values())
            {
                final JSONObject entry = new JSONObject();
                entry.put("state", item.state.name());
                entry.put("cached", item.cached);
                entry.put("path", item.path);
                entry.put("progress", item.progress);
                json.put(item.fileName, entry);
            }
        }

        final OutputStream out = new FileOutputStream(file);
        try
        {
            out.write(json.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }

    public static AudioCacheMap readFrom(final File file) throws IOException, JSONException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final InputStream in = new FileInputStream(file);
        try
        {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }

        final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        final AudioCacheMap map = new AudioCacheMap(null);
        final Iterator< String > keys = json.keys();
        while (keys.hasNext())
        {
            final String key = keys.next();
            final JSONObject entry = json.getJSONObject(key);
            final CacheItem item = new CacheItem(key);
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.cached = entry.getBoolean("cached");
            item.path = entry.getString("path");
            item.progress = entry.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
