/*
 * Keeps per-track download bookkeeping (state, cached flag, file path, progress) and allocates
 * unique file names in the download directory. Every access to the items map goes through this
 * object's lock, and readers get copies, never the live CacheItem objects. State changes are
 * pushed to statusListener outside the lock. The map round-trips to a JSON file through save and
 * load, which write and read the same four fields.
 */
package com.caltatix.karolgsininternet;

import android.net.Uri;
import android.util.AtomicFile;

import com.caltatix.karolgsininternet.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache state of tracks, keyed by track URI. Safe to use from several threads: the service
 * changes it on the main thread while the saver, loader and updater read or fill it on theirs.
 */
public class AudioCacheMap
{
    public interface MapDeleteListener
    {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /** Marks "no map yet". */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The download directory; AudioCacheService sets it from its Context in onCreate. */
    static volatile String directory = "";

    // Listeners belong to the service in use; they are not saved.
    volatile AudioCacheApi.StatusListener statusListener;
    volatile MapDeleteListener deleteListener;

    /**
     * Guarded by this object's lock. Only load, on a map not yet shared, writes it without the
     * lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public String getDirectory()
    {
        return directory;
    }

    /**
     * A new absolute path in the download directory, named after the URI's last segment
     * ("song.mp3", then "song-1.mp3" when taken by a file or by another entry).
     */
    public synchronized String createPath(String key)
    {
        // Example: a key whose last segment is "My Song.mp3" becomes "My_Song.mp3", with base
        // "My_Song" and extension ".mp3". If that name is taken, the loop tries "My_Song-1.mp3",
        // then "My_Song-2.mp3", and so on.
        String name = key == null ? null : Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 means a name that starts with its only dot, such as ".mp3", has no extension and
        // becomes ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // A name is free only if no file exists on disk and no other key's entry already holds
        // that path. The key's own entry does not count as a conflict.
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath(), key); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Called only from createPath, which already holds the lock.
     */
    private boolean isPathUsed(String path, String key)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().fileName) && ! entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the other map's entries into this one; where both have a key, the other wins.
     */
    public void merge(AudioCacheMap other)
    {
        // The other map is copied under its own lock and then added under this one. No thread ever
        // holds both locks at once, and the two maps never share CacheItem objects. Merging does
        // not notify the status listener.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    private static CacheItem copy(CacheItem item)
    {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }

    // The entry for key, created when missing. Callers hold the lock.
    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setProgress(String key, int progress)
    {
        if (key != null) {
            entry(key).progress = progress;
        }
    }

    /**
     * Creates a missing entry, sets its state and tells the status listener.
     */
    public void setStatus(String key, CacheState status)
    {
        // A null key is ignored and the listener is not called.
        if (key == null) {
            return;
        }
        synchronized (this) {
            entry(key).state = status;
        }
        // The listener is read once, so a concurrent change to null cannot cause a crash. It is
        // called outside the lock, so a slow or re-entrant listener does not block other users of
        // the map.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached)
    {
        if (key != null) {
            entry(key).cached = cached;
        }
    }

    public synchronized void setPath(String key, String path)
    {
        if (key != null) {
            // A null path is stored as "", so setPath never stores null.
            entry(key).fileName = path == null ? "" : path;
        }
    }

    public synchronized boolean contains(String key)
    {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the key's entry is flagged as cached.
     */
    public synchronized boolean isDownloaded(String key)
    {
        // Only the stored flag is checked; the code never looks for the file on disk.
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.cached;
    }

    /**
     * The key's stored path. An absolute path that is not a key (a stored fileName) is returned
     * as it is; anything else gives "".
     */
    public synchronized String getPath(String key)
    {
        CacheItem item = key == null ? null : items.get(key);
        if (item != null) {
            return item.fileName;
        }
        // For example, "/x/a.mp3" with no entry returns itself, while an unknown URI key returns
        // "".
        if (key != null && key.startsWith(File.separator)) {
            return key;
        }
        return "";
    }

    public synchronized CacheState getStatus(String key)
    {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheState.NONE : item.state;
    }

    /**
     * A copy of the key's entry, or CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = key == null ? null : items.get(key);
        // A copy is returned so the caller cannot change an entry without holding the lock.
        return item == null ? CacheItem.empty() : copy(item);
    }

    /**
     * Writes the entries as JSON (states by name), replacing the file only once written whole.
     */
    void save(File file) throws IOException
    {
        // The JSON is built under the lock and written after it is released, so disk I/O does not
        // block other threads using the map.
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject value = new JSONObject();
                    // The state is stored by its enum name. If a CacheState constant is renamed,
                    // older files fail to load, because valueOf throws.
                    value.put("state", item.state.name());
                    value.put("cached", item.cached);
                    value.put("fileName", item.fileName);
                    value.put("progress", item.progress);
                    json.put(entry.getKey(), value);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        AtomicFile atomicFile = new AtomicFile(file);
        // AtomicFile writes the new content while keeping the old file until finishWrite commits.
        // failWrite discards the partial write and keeps the previous file intact.
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /**
     * Reads a file written by save into a new map without listeners. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(File file) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        String text = new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8);
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // Missing fields default to NONE, false, "" and 0. An unknown state name throws
                // IllegalArgumentException, which is turned into an IOException, so one bad entry
                // fails the whole load.
                item.state = CacheState.valueOf(value.optString("state", CacheState.NONE.name()));
                item.cached = value.optBoolean("cached");
                item.fileName = value.optString("fileName", "");
                item.progress = value.optInt("progress");
                // The lock is not needed here because the new map is not visible to any other
                // thread yet.
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
