/*
 * Runs MediaMetadataRetriever on the URL in doInBackground and hands whatever readTags returns
 * straight to the listener on the UI thread. The retriever is released in finally, however the
 * read ends.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an item that is neither local nor a live stream, a file at a URL, in the
 * background, as AssetMetadataTask reads an asset's: its title becomes the now-playing text and its
 * bitrate (in kbps) the bitrate. A file that cannot be read gives DownloadResult.empty(). Live
 * streams have no such tags; RemoteMetadataTask reads their status page.
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String> {

    public interface ShoutcastMetadataTaskCompletionListener {
        /** Gets DownloadResult.empty() when nothing could be read. */
        void onTaskComplete(DownloadResult result);
    }

    private final ShoutcastMetadataTaskCompletionListener listener;

    public ShoutcastMetadataTask(final ShoutcastMetadataTaskCompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that setDataSource cannot open throws a RuntimeException, which the catch
            // below turns into an empty result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return DownloadResult.empty();
        } finally {
            try {
                // Catching the IOException here stops a failed release from replacing the result
                // that the try block already returned.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        this.listener.onTaskComplete(result);
    }
}
