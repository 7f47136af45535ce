/*
 * Keeps one CacheItem per URI string and notifies one optional listener whenever a status is set.
 * Every setter creates the item lazily, while reads fall back to an empty item without inserting
 * one, so only writes make a URI present. The same contents travel in two encodings: a
 * hand-written Parcel layout between the services, and default Java serialization in the index
 * file.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index in memory: a CacheItem for each URI queued. It travels between the cache
 * services as a Parcelable and is written to the index file as a Serializable; its listener does
 * neither.
 */
public class AudioCacheMap implements CacheStore, Parcelable, Serializable {
    /**
     * This is one shared instance, so any setter called on it changes what every holder of EMPTY
     * sees.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * It is transient and absent from the Parcel layout, so a loaded or unparcelled map has no
     * listener until setListener is called.
     */
    private transient CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The item of the URI, created when there is none yet.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            // Inserting here is why any setter, even setProgress, makes contains and isCached true
            // for that URI.
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String filename) {
        CacheItem item = items.get(filename);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The app's cache folder on the external storage.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.pelvario.lagudandoa.katolikofflinemp3/cache").getPath();
    }

    @Override
    public String getFileName(String fromUri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        return Integer.toHexString(fromUri.hashCode()) + ((extension.length() > 0) ? "." + extension : "");
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getTempPath(String fromUri) {
        // Depends only on the URI and not on any stored item, so it can be asked before the URI is
        // queued.
        return new File(getCacheDirectory(), getFileName(fromUri)).getPath();
    }

    @Override
    public boolean isCached(String filename) {
        return items.containsKey(filename);
    }

    @Override
    public boolean contains(String filename) {
        return items.containsKey(filename);
    }

    @Override
    public void setDownloaded(String filename, boolean downloaded) {
        item(filename).pinned = downloaded;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPath(String fromUri, String toUri) {
        item(fromUri).path = toUri;
    }

    @Override
    public void setProgress(String filename, int progress, CacheItem.CacheStatus status) {
        // Progress is stored before setStatus runs, so a listener called from there already reads
        // the new progress.
        item(filename).progress = progress;
        setStatus(filename, status);
    }

    @Override
    public void setProgress(String filename, int progress) {
        item(filename).progress = progress;
    }

    @Override
    public void setStatus(String filename, CacheItem.CacheStatus status) {
        // The status is stored before the listener is called, so the listener sees the new value
        // through getStatus.
        item(filename).status = status;
        if (listener != null)
            listener.onStatusChanged(filename, status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first, then each entry's fields in a fixed order that createFromParcel
        // reads back the same way. Status must not be null, because name() is called on it.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.pinned ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // Counts down from the written size. Keys from a HashMap are unique, so item() creates
            // each entry exactly once.
            for (int i = source.readInt(); i > 0; --i) {
                CacheItem item = map.item(source.readString());
                item.status = CacheItem.CacheStatus.valueOf(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
                item.pinned = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
