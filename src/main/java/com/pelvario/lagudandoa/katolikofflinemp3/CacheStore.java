/*
 * Declares the contract of the audio cache index. Entries are addressed either by a file name or
 * by the source URI. It has queries for an item, its status, its paths and membership, and setters
 * for path, progress, status and the downloaded flag. One listener, installed through setListener,
 * is the channel for status-change notifications.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

/**
 * The audio cache index: one CacheItem per URI, with the file that URI is downloaded to.
 */
public interface CacheStore {
    /**
     * Told of each status change of an item.
     */
    interface CacheListener {
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String filename);

    String getCacheDirectory();

    String getFileName(String fromUri);

    String getPath(String fromUri);

    CacheItem.CacheStatus getStatus(String fromUri);

    String getTempPath(String fromUri);

    boolean isCached(String filename);

    boolean contains(String filename);

    void setDownloaded(String filename, boolean downloaded);

    void setListener(CacheListener listener);

    void setPath(String fromUri, String toUri);

    void setProgress(String filename, int progress, CacheItem.CacheStatus status);

    void setProgress(String filename, int progress);

    void setStatus(String filename, CacheItem.CacheStatus status);
}
