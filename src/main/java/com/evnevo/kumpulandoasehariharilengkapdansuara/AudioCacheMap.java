/*
 * Keeps cache records in a LinkedHashMap ordered by access, so capacity is kept by evicting from
 * the least recently used end. Public methods lock on the map, and the item helper, which creates
 * missing records, is only called under that lock. writeTo and mergeFrom work from a locked copy,
 * and writeTo and readFrom share one tab-separated line format.
 */
package com.evnevo.kumpulandoasehariharilengkapdansuara;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by key, least recently used first. Past its capacity the least recently used
 * item leaves the map, its file is deleted and delListener is told. Every status change is told to
 * statusListener. AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater keep a map in a file of
 * one line per item: key, path, persisted, progress and status, separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Capacity 0 evicts each insert at once: item() adds a blank record, size 1 exceeds 0, so it
     * leaves, and the setter then writes to a detached object. EMPTY therefore stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener delListener;
    public CacheApi.ItemStatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener delListener) {
        this.delListener = delListener;
        // With access order true, the get in item(), getCacheItem, isCached and getItemPath counts
        // as a use; containsKey in hasItem does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each new key, so at most one item leaves per
                // insert; with capacity 2, a third key evicts the oldest use.
                if (size() <= capacity)
                    return false;
                evict(eldest.getValue());
                return true;
            }
        };
    }

    private void evict(CacheItem item) {
        File file = new File(item.path);
        // Success when there is no path, the file is already gone or delete() works; delete()
        // fails on a folder that still holds files.
        boolean success = item.path.length() == 0 || !file.exists() || file.delete();
        // Eviction runs inside put, so the listener is called while this map's lock is held.
        if (delListener != null)
            delListener.onDelete(item.key, item.path, success);
    }

    // The item under key, created when missing.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private synchronized List<CacheItem> snapshot() {
        return new ArrayList<>(items.values());
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.persisted;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // Returns the stored object, so later changes show through it; a missing key gets a fresh
        // blank item that is not added.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public String getItemFileName(String key) {
        return new File(getItemPath(key)).getName();
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setItemPersisted(String key, boolean persisted) {
        item(key).persisted = persisted;
    }

    public synchronized void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        setItemProgress(key, progress);
        setItemStatus(key, status);
    }

    // Copies in the items of other that this map lacks.
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot frees other's lock before this one is taken; each copied item is inserted
        // as newest and can evict this map's oldest item past capacity.
        for (CacheItem from : other.snapshot()) {
            synchronized (this) {
                if (!items.containsKey(from.key)) {
                    CacheItem item = item(from.key);
                    item.path = from.path;
                    item.persisted = from.persisted;
                    item.progress = from.progress;
                    item.status = from.status;
                }
            }
        }
    }

    // The app's external files folder plus "audio".
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evnevo.kumpulandoasehariharilengkapdansuara/files/audio").getAbsolutePath();
    }

    // A path in the cache folder named after the URL, keeping a short file extension.
    public String generateFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        String extension = (name != null && name.lastIndexOf('.') >= 0) ? name.substring(name.lastIndexOf('.')) : "";
        if (!extension.matches("\\.\\w{1,5}"))
            extension = "";
        // The name-based UUID depends on the whole URL, so one URL always maps to one path and its
        // ?v=2 variant to another.
        return new File(getCachePath(), UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + extension).getAbsolutePath();
    }

    public void writeTo(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (CacheItem item : snapshot())
            writer.write(item.key + "\t" + item.path + "\t" + item.persisted + "\t" + item.progress + "\t" + item.status.name() + "\n");
        // Leaves the stream open for the caller to close. Keys and paths must hold no tab or
        // newline, or readFrom can't split the line back.
        writer.flush();
    }

    public void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            try {
                synchronized (this) {
                    // Lines merge into the current items, each as the newest use, so past capacity
                    // earlier lines are evicted with their files; lines before a bad one stay
                    // applied.
                    CacheItem item = item(fields[0]);
                    item.path = fields[1];
                    item.persisted = Boolean.parseBoolean(fields[2]);
                    item.progress = Integer.parseInt(fields[3]);
                    item.status = CacheItem.Status.valueOf(fields[4]);
                }
            } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                throw new IOException("Bad cache line: " + line, e);
            }
        }
    }
}
