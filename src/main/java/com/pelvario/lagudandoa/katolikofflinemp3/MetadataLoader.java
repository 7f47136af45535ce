/*
 * A one-shot Thread. run opens an asset descriptor, points a MediaMetadataRetriever at its byte
 * range, copies four tags into a new TrackInfo, and posts exactly one of three outcomes to the
 * handler. All callbacks therefore run on the handler's thread, never on this one. Each instance
 * is meant to be started once with start().
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.io.IOException;

/**
 * Reads a local track's tags on its own thread and posts the outcome to the handler: the tags to
 * the listener; the fallback when the file opens but its tags cannot be read; the error runnable
 * when the file cannot be opened.
 */
public class MetadataLoader extends Thread {
    private final Context context;
    private final String assetPath;
    private final Handler handler;
    private final TrackInfoListener listener;
    private final Runnable fallback;
    private final Runnable error;

    public MetadataLoader(Context context, String assetPath, Handler handler, TrackInfoListener listener, Runnable fallback, Runnable error) {
        this.context = context;
        this.assetPath = assetPath;
        this.handler = handler;
        this.listener = listener;
        this.fallback = fallback;
        this.error = error;
    }

    @Override
    public void run() {
        AssetFileDescriptor descriptor;
        try {
            descriptor = this.context.getAssets().openFd(this.assetPath);
        } catch (IOException e) {
            // The return keeps the code below from using a descriptor that was never opened;
            // nothing else has been allocated yet.
            this.handler.post(this.error);
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor covers a region of a larger file, so the retriever must be given its
            // start offset and length, not just the descriptor.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            final TrackInfo trackInfo = new TrackInfo();
            trackInfo.tagTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            trackInfo.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // trackInfo is final so that the posted runnable can capture it; the listener receives
            // it later, on the handler's thread.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTrackInfo(trackInfo);
                }
            });
        } catch (RuntimeException e) {
            // setDataSource reports media it cannot read with an IllegalArgumentException, a
            // RuntimeException, so such a file posts the fallback instead of the tags.
            this.handler.post(this.fallback);
        } finally {
            try {
                // Release and close run on every path once the descriptor is open, so neither
                // stays held after the thread ends; a failure to close is only printed.
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a missing tag; turning that into "" means the listener
        // never receives a null tag.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
