package com.garlevel.abdulwadood.hanif;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;

import com.garlevel.abdulwadood.hanif.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory index of one cache file, keyed by download URI. Screens' sync tasks, the service
 * and the saver use it from different threads, so every access holds the map's lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /** Shared placeholder; the service never uses it as its live map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile CacheConnectionInfo.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null)
            items.put(key, item = new CacheItem());
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        return getItem(key).state;
    }

    /** Tells the status listener, which is how the service learns there is something to save. */
    public void setState(String key, CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        CacheConnectionInfo.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** The absolute path of the item's file, "" while it has none. */
    public synchronized String getPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getAbsolutePath();
    }

    /** Paths lie in getDirectory(), so the item keeps only the file name. */
    public synchronized void setPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    /** The cache folder in the app's own storage. */
    public String getDirectory() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A file in getDirectory() named after the URI's last segment, made unique by the URI's hash. */
    public String createPath(String fromUri) {
        String last = Uri.parse(fromUri).getLastPathSegment();
        String name = Integer.toHexString(fromUri.hashCode()) + (last == null ? "" : "-" + last.replaceAll("[^\\w.-]", "_"));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Folds the other map's entries in; for a URI in both, the other map's entry wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /** Reads the cache file of that name from the app's private files. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        String text;
        synchronized (AudioCacheMap.class) {
            text = new String(new AtomicFile(context.getFileStreamPath(fileName)).readFully(), StandardCharsets.UTF_8);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.state = CacheState.valueOf(entry.getString("state"));
            item.cached = entry.getBoolean("cached");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    /** Writes this map as the cache file of that name in the app's private files. */
    void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("cached", item.cached)
                        .put("fileName", item.fileName).put("progress", item.progress));
            }
        }
        synchronized (AudioCacheMap.class) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
            FileOutputStream out = file.startWrite();
            try {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(out);
            } catch (IOException e) {
                file.failWrite(out);
                throw e;
            }
        }
    }
}
