/*
 * Subclasses run their work off the main thread and hand back a DownloadResult, and readTags packs
 * a retriever's title and bitrate into one with every other number zero.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common type of the metadata tasks that the track info dialog waits for, so that the screen
 * can cancel whichever one is running.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, DownloadResult> {

    /** The title (as the now-playing text) and bitrate (in kbps) of the file the retriever was set to. */
    static DownloadResult readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // The bitrate tag is in bits per second, so 128000 becomes 128 through integer division; a
        // missing tag gives 0 and a missing title an empty string.
        return new DownloadResult(0, 0, 0, 0, 0, bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0, title != null ? title : "");
    }
}
