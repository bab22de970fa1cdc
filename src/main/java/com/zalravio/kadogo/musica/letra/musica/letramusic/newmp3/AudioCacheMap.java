/*
 * Keeps cache items by URL in a LinkedHashMap in access order, capped at capacity. Every setter
 * goes through item(), which creates the entry on demand, while getItem returns a detached empty
 * item for an unknown URL, so the getters never add entries. add evicts from the least recently
 * used end, deletes the evicted item's downloaded file and reports that to eventListener, and
 * setStatus reports changes to statusCallback. writeTo and readFrom store the items as a JSON
 * array in use order.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The cached tracks by URL, at most `capacity` of them. The map keeps them in order of use, and
 * adding one past the capacity drops the least recently used one, deleting its downloaded file.
 * The service, the loader, the saver and the updater reach one map from several threads, so every
 * member is synchronized.
 */
public class AudioCacheMap {
    public interface CacheEventListener {
        void onFileDeleted(String url, String path, boolean success);
    }

    /**
     * Its capacity is 0, so add drops anything put into it at once and the map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheEventListener eventListener;
    StatusCallback statusCallback;

    private final int capacity;
    /**
     * The third argument true selects access order: get and put move an entry to the end,
     * containsKey does not, and iteration runs from least to most recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheEventListener listener) {
        this.capacity = capacity;
        this.eventListener = listener;
    }

    // The item for url, added as the most recently used one when it is new.
    private CacheItem item(String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            this.add(item);
        }
        return item;
    }

    /**
     * Called only with this map's lock held, from item, merge and readFrom. The new item is last
     * in order, so the loop drops from the front. Example: at capacity 2 holding a then b, adding
     * c removes a and deletes a's file if a was downloaded and has a path.
     */
    private void add(CacheItem item) {
        this.items.put(item.url, item);
        Iterator<CacheItem> eldest = this.items.values().iterator();
        while (this.items.size() > this.capacity && eldest.hasNext()) {
            CacheItem dropped = eldest.next();
            eldest.remove();
            if (dropped.downloaded && dropped.path.length() > 0) {
                boolean deleted = new File(dropped.path).delete();
                if (this.eventListener != null) {
                    this.eventListener.onFileDeleted(dropped.url, dropped.path, deleted);
                }
            }
        }
    }

    public synchronized boolean contains(String url) {
        return this.items.containsKey(url);
    }

    /**
     * An unknown URL gives a fresh item with path "", not downloaded and status READY, so the
     * getters answer false, READY and "" without adding it. A hit counts as a use.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String url) {
        return this.getItem(url).status;
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        // Checked before item(url), which would add the URL. A new item starts as READY, so
        // setting READY on a new URL still notifies.
        boolean isNew = !this.items.containsKey(url);
        CacheItem item = this.item(url);
        if (isNew || item.status != status) {
            item.status = status;
            if (this.statusCallback != null) {
                this.statusCallback.onStatusChanged(url, status);
            }
        }
    }

    public synchronized boolean isDownloaded(String url) {
        return this.getItem(url).downloaded;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        this.item(url).downloaded = downloaded;
    }

    public synchronized String getFilePath(String url) {
        return this.getItem(url).path;
    }

    public synchronized void setPath(String url, String path) {
        this.item(url).path = path != null ? path : "";
    }

    public synchronized String getFileName(String url) {
        String path = this.getFilePath(url);
        // "/storage/Music/a.mp3" gives "a.mp3"; a path without a slash comes back whole, and an
        // unknown URL gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in the download folder named after the URL's last path segment. A name that a file or
     * another item already has is numbered: "a.mp3", then "a-1.mp3", "a-2.mp3".
     */
    public synchronized String createFilePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so ".mp3" becomes ".mp3-1", while "song.mp3"
        // becomes "song-1.mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(this.getDirectory(), name);
        // Numbering stops at the first name that neither exists on disk nor is any item's path.
        // The path is not recorded here, so two calls before setPath return the same one.
        for (int number = 1; file.exists() || this.isPathTaken(file.getAbsolutePath()); number++) {
            file = new File(this.getDirectory(), base + "-" + number + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : this.items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setItemIndex(String url, int index) {
        this.item(url).index = index;
    }

    public synchronized void setItemIndex(String url, int index, CacheItem.Status status) {
        this.setItemIndex(url, index);
        this.setStatus(url, status);
    }

    // Adds the items of other that this map lacks; the items it has stay as they are.
    public void merge(AudioCacheMap other) {
        // The other map's items are copied to an array under its lock and added under this lock,
        // so the two locks are never held at once. The added items are the same objects as in the
        // other map, so later changes to one show in the other.
        CacheItem[] others;
        synchronized (other) {
            others = other.items.values().toArray(new CacheItem[0]);
        }
        synchronized (this) {
            for (CacheItem item : others) {
                if (!this.items.containsKey(item.url)) {
                    this.add(item);
                }
            }
        }
    }

    // Writes the items, least recently used first, as one JSON array.
    public synchronized void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : this.items.values()) {
                array.put(new JSONObject().put("url", item.url).put("path", item.path)
                        .put("downloaded", item.downloaded).put("status", item.status.name()).put("index", item.index));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Adds the items that writeTo wrote, in their order.
    public synchronized void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("url"));
                item.path = object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.index = object.getInt("index");
                // Each item goes through add, so a file with more items than capacity drops the
                // oldest and deletes their downloaded files, and an item whose URL is already
                // present replaces that entry.
                this.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
