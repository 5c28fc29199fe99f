/*
 * Keeps the download state of cached URLs in an access-ordered LinkedHashMap capped at a fixed
 * count, and deletes an evicted item's file from the AudioCache folder. setStatus and setItemState
 * create missing items and notify statusListener outside the lock; the other setters only touch
 * existing items. merge, write and read move items between maps and a tab-separated text stream,
 * and any insertion can evict.
 */
package com.obritra.roro;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items keyed by URL, least recently used first. Once it holds more than its size, the
 * least recently used item is pushed out and its file deleted. Its methods are synchronized, since
 * the saver writes it out on its own thread while the service changes it.
 *
 * The file format is one line per item: URL, file name, size, progress, completed and status,
 * separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean succeeded);
    }

    /**
     * With size 0, removeEldestEntry removes every entry right after its put, so this map never
     * holds an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // The true argument orders entries by access: get and put move an entry to the end, but
        // containsKey does not. With size 2, putting a and b, getting a and then putting c pushes
        // out b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.size)
                    return false;
                pushedOut(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void pushedOut(String key, CacheItem item) {
        // An item without a file name, or whose file is already gone, is dropped without deleting
        // anything or telling the listener.
        if (item.filename.length() > 0) {
            File file = new File(getDirectory(), item.filename);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(key, file.getPath(), deleted);
            }
        }
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        // Only the completed flag counts, so an item with status DOWNLOADED but completed false is
        // not cached.
        CacheItem item = items.get(uri);
        return item != null && item.completed;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A miss yields a fresh empty item, so callers see "" as the file name rather than null,
        // and changes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).filename;
    }

    public synchronized String getFilePath(String uri) {
        String filename = getFileName(uri);
        return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    /**
     * The map has no Context, so its folder is on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A name that no item and no file in the folder uses yet, with the extension of the URL.
     */
    public synchronized String generateFilename(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // getFileExtensionFromUrl gives "" when the URL has no extension, and the name then has no
        // dot.
        String suffix = extension.length() > 0 ? "." + extension : "";
        String base = Integer.toHexString(url.hashCode());
        String filename = base + suffix;
        // Tries base.ext, then base_1.ext, base_2.ext and so on, until neither a file in the
        // folder nor an item uses the name. The name is not reserved until setFilename stores it.
        for (int n = 1; new File(getDirectory(), filename).exists() || isFileNameUsed(filename); n++)
            filename = base + "_" + n + suffix;
        return filename;
    }

    private boolean isFileNameUsed(String filename) {
        for (CacheItem item : items.values())
            if (item.filename.equals(filename))
                return true;
        return false;
    }

    public synchronized void setFilename(String uri, String filename) {
        // Unknown keys are ignored here and in the other plain setters; only setStatus and
        // setItemState create items.
        CacheItem item = items.get(uri);
        if (item != null)
            item.filename = filename;
    }

    public synchronized void setCompleted(String uri, boolean completed) {
        CacheItem item = items.get(uri);
        if (item != null)
            item.completed = completed;
    }

    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = items.get(uri);
        if (item != null)
            item.progress = progress;
    }

    public void setStatus(String uri, CacheItem.CacheItemState status) {
        synchronized (this) {
            getOrCreate(uri).status = status;
        }
        // The listener runs after the lock is released and sees the status already stored.
        if (statusListener != null)
            statusListener.onStatusChanged(uri, status);
    }

    public void setItemState(String uri, int size, CacheItem.CacheItemState state) {
        synchronized (this) {
            CacheItem item = getOrCreate(uri);
            item.size = size;
            item.status = state;
        }
        if (statusListener != null)
            statusListener.onStatusChanged(uri, state);
    }

    private CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Adds copies of the other map's items, replacing those with the same key.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        // Copies are taken under the other map's lock and stored under this one's, so both locks
        // are never held at once. putAll can push out items and delete their files, and no status
        // listener is told.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem itemCopy = new CacheItem();
                itemCopy.filename = item.filename;
                itemCopy.size = item.size;
                itemCopy.progress = item.progress;
                itemCopy.completed = item.completed;
                itemCopy.status = item.status;
                copy.put(entry.getKey(), itemCopy);
            }
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Entries go out least recently used first, so reading the file back keeps that order. The
     * stream is flushed but not closed, which is left to the caller.
     */
    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.filename + "\t" + item.size + "\t" + item.progress + "\t"
                    + item.completed + "\t" + item.status.name() + "\n");
        }
        writer.flush();
    }

    public synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty())
                continue;
            // The -1 limit keeps trailing empty fields, so a line with an empty last field still
            // splits into six and then fails at valueOf.
            String[] fields = line.split("\t", -1);
            if (fields.length != 6)
                throw new IOException("Not a cache line: " + line);
            CacheItem item = new CacheItem();
            item.filename = fields[1];
            // NumberFormatException is an IllegalArgumentException, so bad numbers and unknown
            // status names both become IOException; items put by earlier lines stay in the map.
            try {
                item.size = Integer.parseInt(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.status = CacheItem.CacheItemState.valueOf(fields[5]);
            }
            catch (IllegalArgumentException e) {
                throw new IOException("Not a cache line: " + line, e);
            }
            // parseBoolean never throws: anything but "true", in any case, reads as false.
            item.completed = Boolean.parseBoolean(fields[4]);
            items.put(fields[0], item);
        }
    }
}
