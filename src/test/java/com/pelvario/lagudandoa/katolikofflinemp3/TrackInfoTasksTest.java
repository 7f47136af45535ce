/*
 * Exercises the metadata tasks and MetadataLoader against a local HTTP server playing the stream's
 * status page and against tags registered with ShadowMediaMetadataRetriever. Every callback
 * appends to the shared received list. finish and load wait for the background work, drain the
 * main looper so posted callbacks run, then pop the oldest entry. Each call must therefore add
 * exactly one entry for a check to read the result of the call it just made.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private static final String ASSET = "audio/tone1.wav";
    /**
     * Callback results in arrival order: DownloadResult objects or the strings the listeners
     * build.
     */
    private final List<Object> received = new ArrayList<>();
    private String page;

    /**
     * Errors are flattened to "code message", so a single string comparison checks both parts.
     */
    private final RemoteMetadataTask.DownloadListener downloadListener = new RemoteMetadataTask.DownloadListener() {
        @Override
        public void onResult(DownloadResult result) {
            received.add(result);
        }

        @Override
        public void onError(String message, int code) {
            received.add(code + " " + message);
        }
    };

    private final ShoutcastMetadataTask.ShoutcastMetadataTaskCompletionListener completionListener = new ShoutcastMetadataTask.ShoutcastMetadataTaskCompletionListener() {
        public void onTaskComplete(DownloadResult result) {
            received.add(result);
        }
    };

    /**
     * get() only waits for doInBackground; the listener is called from the main looper, which
     * idle() drains.
     */
    private Object finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return received.remove(0);
    }

    @Test
    public void statusPageGivesTheStreamStatusOrAnError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The task is given the stream URI, but the server answers only /7.html on that host and
        // port, so the first check passes only if the task derives that path from the URI.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            // Seven comma-separated fields; the expected string shows that everything after the
            // sixth comma, comma included, is kept as the title.
            page = "<html><body>3,1,9,100,5,128,Ave Maria, Gratia Plena</body></html>";
            RemoteMetadataTask task = new RemoteMetadataTask(new RemoteMetadataTask.RemoteMetadataTaskCompletionListener() {
                public void onTaskComplete(DownloadResult result) {
                    received.add(result);
                }
            });
            task.execute(new String[]{uri});
            DownloadResult result = (DownloadResult) finish(task);
            assertEquals("3 1 9 100 5 128 Ave Maria, Gratia Plena", result.currentListeners + " " + result.online + " " + result.peakListeners
                    + " " + result.maxListeners + " " + result.uniqueListeners + " " + result.bitrate + " " + result.getNowPlaying());

            page = "<html><body>Not a status line</body></html>";
            // A body without the numeric fields is reported with code -3 and the whole page, tags
            // included, as the message.
            assertEquals("-3 " + page, finish(new RemoteMetadataTask(downloadListener).execute(uri)));
        } finally {
            server.stop(0);
        }
        // Runs after the server has stopped: the refused connection gives code -1 and a message
        // whose text before the first colon is the exception's class name.
        assertEquals("-1 java.net.ConnectException", ((String) finish(new RemoteMetadataTask(downloadListener).execute(uri))).split(":")[0]);
    }

    @Test
    public void tagsReachTheListenersAndUnreadableFilesTheFallbackOrError() throws Exception {
        // Maps every file descriptor to the key "asset", so the tags below apply to whatever asset
        // descriptor the code under test opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource source = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ave");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1990");

        AssetMetadataTask task = new AssetMetadataTask(completionListener);
        task.execute(new AssetFileDescriptor[]{RuntimeEnvironment.getApplication().getAssets().openFd(ASSET)});
        DownloadResult result = (DownloadResult) finish(task);
        // The retriever's bitrate of 128000 arrives as 128.
        assertEquals("Ave 128", result.getNowPlaying() + " " + result.bitrate);

        assertEquals("Ave Choir Hymns 1990", load(ASSET));
        // A path with no such asset reaches the error callback, not the fallback.
        assertEquals("error", load("missing.mp3"));
        // From here the retriever throws for the asset key: MetadataLoader then calls its
        // fallback, and the tasks deliver the shared DownloadResult.empty() instance.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException());
        assertEquals("fallback", load(ASSET));
        task = new AssetMetadataTask(completionListener);
        task.execute(new AssetFileDescriptor[]{RuntimeEnvironment.getApplication().getAssets().openFd(ASSET)});
        assertSame(DownloadResult.empty(), finish(task));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:1/a.mp3"), new IllegalArgumentException());
        assertSame(DownloadResult.empty(), finish(new ShoutcastMetadataTask(completionListener).execute("http://127.0.0.1:1/a.mp3")));
    }

    /**
     * Joins the loader thread, then drains the main looper, where the given Handler delivers the
     * listener, fallback and error callbacks.
     */
    private Object load(String path) throws Exception {
        MetadataLoader loader = new MetadataLoader(RuntimeEnvironment.getApplication(), path, new Handler(Looper.getMainLooper()), new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                received.add(info.tagTitle + " " + info.artist + " " + info.album + " " + info.year);
            }
        }, () -> received.add("fallback"), () -> received.add("error"));
        loader.start();
        loader.join();
        shadowOf(Looper.getMainLooper()).idle();
        return received.remove(0);
    }
}
