/*
 * Keeps per-URI download records in insertion order under the map's own lock, and turns them to
 * and from the JSON text the cache files hold. Every setter goes through obtain, which creates a
 * missing record and then trims, so adding past capacity drops the oldest record and deletes its
 * file from the cache folder. State changes notify statusListener, and each dropped record with a
 * file name notifies deleteListener; both volatile fields are read once into a local before the
 * call.
 */
package com.zenleto.songs.beehits;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The download cache's items by song URI, oldest first. Past its capacity it drops the oldest
 * items and deletes their files.
 */
final class AudioCacheMap {
    interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Stands for no map; nothing is ever stored in it.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    final int capacity;
    /**
     * The default LinkedHashMap keeps insertion order, not access order, so reading or updating a
     * record never moves it and the first entry is the oldest one added.
     */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    volatile ItemStateListener statusListener;
    volatile DeleteCallback deleteListener;

    AudioCacheMap(final int capacity, final DeleteCallback deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache folder, in the app's folder on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zenleto.songs.beehits/files/audio_cache").getAbsolutePath();
    }

    synchronized boolean hasItem(final String key) {
        return (key != null) && items.containsKey(key);
    }

    synchronized CacheItem getItem(final String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        // A null or unknown key falls back to CacheItem.empty(), and the getters below read their
        // field from whatever comes back.
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.CacheItemState getState(final String key) {
        return getItem(key).state;
    }

    boolean isFileCached(final String key) {
        return getItem(key).cached;
    }

    String getFileName(final String key) {
        return getItem(key).fileName;
    }

    /**
     * The cached file's full path: the cache folder plus the item's file name.
     */
    String getFilePath(final String key) {
        return new File(getDirectory(), getFileName(key)).getAbsolutePath();
    }

    /**
     * A file name made from the URI, keeping its extension.
     */
    String generateFileName(final String uri) {
        final String last = uri.substring(uri.lastIndexOf('/') + 1);
        final int dot = last.lastIndexOf('.');
        final String extension = ((dot >= 0) && (dot < last.length() - 1)) ? last.substring(dot) : ".audio";
        return String.format(Locale.US, "%08x", uri.hashCode()) + extension.replaceAll("[^A-Za-z0-9.]", "");
    }

    void setState(final String key, final CacheItem.CacheItemState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        // The listener is called after the lock is released, and read once so it cannot turn null
        // between the check and the call.
        final ItemStateListener listener = statusListener;
        if (listener != null) {
            listener.onItemStateChanged(key, state);
        }
    }

    synchronized void setFlag(final String key, final boolean cached) {
        obtain(key).cached = cached;
    }

    synchronized void setValue(final String key, final int value) {
        obtain(key).value = value;
    }

    void setValueState(final String key, final int value, final CacheItem.CacheItemState state) {
        setValue(key, value);
        setState(key, state);
    }

    synchronized void setFilePath(final String key, final String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    void mergeFrom(final AudioCacheMap other) {
        // Only one map's lock is held at a time: the other map is copied under its lock, then
        // merged under this one.
        final Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // The CacheItem objects are put in by reference, so both maps then share them;
                    // keys already present keep this map's record.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Trimming runs after both locks are released, since the merge may have pushed the size
        // past capacity.
        trim();
    }

    /**
     * The map as the cache file holds it: its items, oldest first.
     */
    String toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("cached", item.cached)
                        .put("fileName", item.fileName).put("state", item.state.name()).put("value", item.value));
            }
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * A new map of the default capacity with the items of a cache file's text.
     */
    static AudioCacheMap fromJson(final String text) throws JSONException {
        // Items are added through obtain, which trims as it goes, so a file with more records than
        // the default capacity loses its oldest ones while being read, and their files are
        // deleted.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        final JSONArray array = new JSONObject(text).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject json = array.getJSONObject(i);
            final CacheItem item = map.obtain(json.getString("key"));
            item.cached = json.getBoolean("cached");
            item.fileName = json.getString("fileName");
            item.state = CacheItem.CacheItemState.valueOf(json.getString("state"));
            item.value = json.getInt("value");
        }
        return map;
    }

    /**
     * Callers hold the map's lock, or in fromJson the map is not yet shared; trim runs under that
     * lock here, which Java's reentrant locks allow.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest items past the capacity, deleting their files.
     */
    private void trim() {
        while (true) {
            final String key;
            final CacheItem item;
            synchronized (this) {
                // With capacity 2 and records A, B, C, one pass removes A and the next pass
                // returns.
                if (items.size() <= capacity) {
                    return;
                }
                final Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
                final Map.Entry<String, CacheItem> entry = oldest.next();
                key = entry.getKey();
                item = entry.getValue();
                // The record is unlinked under the lock; its file is handled afterwards.
                oldest.remove();
            }
            // Records without a file name are dropped with no deletion and no callback.
            if (item.fileName.length() > 0) {
                final File file = new File(getDirectory(), item.fileName);
                // A file that is already gone counts as a successful delete.
                final boolean success = !file.exists() || file.delete();
                final DeleteCallback callback = deleteListener;
                if (callback != null) {
                    callback.onDelete(key, file.getAbsolutePath(), success);
                }
            }
        }
    }
}
