package com.pelvario.lagudandoa.katolikofflinemp3;

/**
 * The status lookup for an item that is neither local nor a live stream: the same status page
 * as RemoteMetadataTask reads, reported to the listener that AssetMetadataTask also takes.
 */
public class ShoutcastMetadataTask extends RemoteMetadataTask {

    public interface ShoutcastMetadataTaskCompletionListener {
        /** Gets DownloadResult.empty() when nothing could be read. */
        void onTaskComplete(DownloadResult result);
    }

    public ShoutcastMetadataTask(final ShoutcastMetadataTaskCompletionListener listener) {
        super(new RemoteMetadataTaskCompletionListener() {
            @Override
            public void onTaskComplete(DownloadResult result) {
                listener.onTaskComplete(result);
            }
        });
    }
}
