/*
 * A single-method callback, so a lambda or an anonymous class can implement it.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

/** Receives a local track's tags from MetadataLoader, on the UI thread. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
