/*
 * The LinkedHashMap keeps insertion order, and its removeEldestEntry hook enforces the size limit
 * and deletes the evicted file. All accessors share the map's lock. The setters create missing
 * items through item(), so every write counts as an insertion for the limit. writeTo and readFrom
 * give the tab-separated format that the saver, loader and updater services move between the
 * registered map and the app's files.
 */
package com.quanevia.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An audio cache index: the CacheItem of each track URI, at most size of them. When a new entry
 * goes over the limit, the oldest one is dropped and its downloaded file deleted. Saved as one
 * line per item: key, state, cached, item number and file path, separated by tabs.
 */
public class AudioCacheMap {

    /**
     * Told of files this map deletes itself.
     */
    public interface DeleteListener {
        /**
         * success is the result of File.delete for the item's file.
         */
        void onDeleteFinished(String key, String path, boolean success);
    }

    /**
     * Its limit of 0 means every entry put into it is evicted right away, so setters on EMPTY
     * change an item that is not kept.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called on every setItemStatus, on the caller's thread and while the map's lock is held.
     */
    public CacheApi.StatusListener statusReporter;
    public DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Created without access order, so "eldest" is the first inserted key; writing to an existing
     * key does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put. Example: with maxSize 2, adding a third key evicts the first
            // one, and its file is deleted only if it was marked cached and still exists.
            if (size() <= maxSize) return false;
            CacheItem item = eldest.getValue();
            File file = new File(item.fileName);
            if (item.cached && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) deleteListener.onDeleteFinished(eldest.getKey(), item.fileName, success);
            }
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.maxSize = size;
        this.deleteListener = deleteListener;
    }

    /** The item of key, added when missing. */
    private CacheItem item(String key) {
        // Every setter goes through here, so setting any field of an unknown key inserts it and
        // may evict the eldest entry.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setItemNumber(String key, int itemNumber) {
        item(key).itemNumber = itemNumber;
    }

    public synchronized void setItemStatusAt(String key, int itemNumber, CacheItem.CacheState status) {
        item(key).itemNumber = itemNumber;
        setItemStatus(key, status);
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheState status) {
        item(key).state = status;
        // The reporter sees the new status after the item already holds it.
        if (statusReporter != null) statusReporter.onStatusChanged(key, status);
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        item(key).cached = flag;
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).fileName = path;
    }

    /** True when the item's file has been downloaded and not deleted since. */
    public synchronized boolean isItemReady(String key) {
        // getItem never returns null, so an unknown key is answered from CacheItem.empty().
        return getItem(key).cached;
    }

    public synchronized boolean isItemPresent(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        return getItem(key).state;
    }

    /**
     * The path of the item's file; for a key without one, the path a download of it gets, so a
     * file path or name also gives the path of that file in the cache.
     */
    public synchronized String getItemFilePath(String key) {
        String path = getItem(key).fileName;
        return path.length() > 0 ? path : getDownloadPath(key);
    }

    /** The key of the item whose file is at path, or "". */
    public synchronized String getItemUri(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.equals(path)) return entry.getKey();
        }
        return "";
    }

    /** The folder "audio" in the app's cache directory. */
    public String getCachePath() {
        // Reads the static CacheSettings.context, which must be set before any path is asked for.
        return new File(CacheSettings.context.getCacheDir(), "audio").getPath();
    }

    /** The cache path plus the last part of the key's path. */
    public String getDownloadPath(String key) {
        // lastIndexOf gives -1 for a key without '/', so the +1 keeps the whole key as the file
        // name.
        return new File(getCachePath(), key.substring(key.lastIndexOf('/') + 1)).getPath();
    }

    /** Adds every entry of other, replacing entries of the same keys. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map and then other. putAll goes through the eviction hook, so a merge beyond
        // the limit drops and deletes the oldest entries.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Keys and paths must not contain tabs or line breaks, or readFrom splits the line wrongly.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.cached + "\t" + item.itemNumber + "\t" + item.fileName + "\n");
        }
        // The stream is flushed but not closed, because the caller opened it and closes it.
        writer.flush();
    }

    synchronized void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so an empty file path still gives
            // fields[4] as "". A line with fewer than five fields throws.
            String[] fields = line.split("\t", -1);
            // Lines are inserted in file order under the size limit. A repeated key overwrites the
            // earlier line's fields but keeps its position.
            CacheItem item = item(fields[0]);
            // valueOf throws IllegalArgumentException for a state name that is not a CacheState
            // constant.
            item.state = CacheItem.CacheState.valueOf(fields[1]);
            item.cached = Boolean.parseBoolean(fields[2]);
            item.itemNumber = Integer.parseInt(fields[3]);
            item.fileName = fields[4];
        }
    }
}
