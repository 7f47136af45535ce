/*
 * A serializable record of one cache entry with public, mutable fields. Each call to empty()
 * returns a fresh instance, so changing one entry never changes another.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import java.io.Serializable;

/**
 * One entry of the audio cache: its status, the path of its file, its progress, and whether the
 * file is downloaded and kept.
 */
public class CacheItem implements Serializable {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheStatus status = CacheStatus.NONE;
    public String path = "";
    public int progress;
    public boolean pinned;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
