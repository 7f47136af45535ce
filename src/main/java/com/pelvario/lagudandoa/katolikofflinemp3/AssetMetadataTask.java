/*
 * Reads tags from an asset descriptor in doInBackground and passes the result to the listener from
 * onPostExecute. Only the first descriptor is used, and the inherited readTags turns the
 * retriever's data into the result. The finally block always releases the retriever and closes the
 * descriptor, whether reading succeeded or not.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags in the background: its title becomes the now-playing text and its
 * bitrate (in kbps) the bitrate. A file that cannot be read gives DownloadResult.empty().
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    private final ShoutcastMetadataTask.ShoutcastMetadataTaskCompletionListener listener;

    public AssetMetadataTask(ShoutcastMetadataTask.ShoutcastMetadataTaskCompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return DownloadResult.empty();
        } finally {
            try {
                retriever.release();
                descriptors[0].close();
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
