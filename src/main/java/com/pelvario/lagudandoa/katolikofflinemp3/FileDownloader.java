/*
 * An IntentService: each queued intent downloads one URL into a file on the service's single
 * worker thread. Cancels arrive through onStartCommand, which runs before the intent is queued,
 * and go into a shared synchronized set that the copy loop polls; the queued cancel intent itself
 * then does nothing. One result intent is prepared up front with the URI, path and autoplay flag.
 * Its action is switched on cancel or error, and it is broadcast at the end, after any partial
 * file is deleted.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a URL over HTTP into the path it is given, one request after another, and broadcasts
 * DOWNLOADING when the transfer starts, then DOWNLOADED, CANCELLED or ERROR. A response whose MIME
 * type is one it is told to refuse, or whose status is not 200, is an error. No file is kept after
 * an error or a cancel.
 */
public class FileDownloader extends IntentService {
    /**
     * The cancel action and the four broadcast actions are full strings under the package name;
     * receivers must match these exact values.
     */
    private static final String ACTION_CANCEL = "com.pelvario.lagudandoa.katolikofflinemp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.pelvario.lagudandoa.katolikofflinemp3.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.pelvario.lagudandoa.katolikofflinemp3.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.pelvario.lagudandoa.katolikofflinemp3.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.pelvario.lagudandoa.katolikofflinemp3.FileDownloader.broadcast.ERROR";

    /**
     * URIs whose download is to stop. A cancel is taken at once, not queued behind the running
     * download.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the cancel here, before super queues the intent, lets it reach the download
        // that is already running instead of waiting behind it.
        if (ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already recorded in onStartCommand, so the queued copy has nothing left
        // to do.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Drops any cancel recorded for this URI before this download began, so only a cancel that
        // arrives during the copy stops it.
        cancelled.remove(fromUri);

        // The result starts as DOWNLOADED and keeps that action unless the copy loop or the catch
        // changes it. Its extras are copied into the DOWNLOADING broadcast as well.
        Intent broadcastIntent = new Intent(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            // String.valueOf turns a missing content type into "null", so the split always has a
            // first element. For example, "audio/mpeg; charset=x" is checked as "audio/mpeg".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            // A non-200 status or a refused type is thrown as IOException so that it takes the
            // same error path, message and file deletion as a network failure.
            if ((connection.getResponseCode() != HttpURLConnection.HTTP_OK) || ((unacceptable != null) && unacceptable.contains(type)))
                throw new IOException();

            // Sent only after the status and type checks pass, so a refused response goes straight
            // to ERROR with no DOWNLOADING broadcast.
            sendBroadcast(new Intent(broadcastIntent).setAction(BROADCAST_DOWNLOADING));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // remove both tests for the cancel and consumes it, so it stops only this one
                    // download. Bytes already written are removed by the deletion below.
                    if (cancelled.remove(fromUri)) {
                        broadcastIntent.setAction(BROADCAST_CANCELLED);
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            broadcastIntent.setAction(BROADCAST_ERROR);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download_file, fromUri));
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        // Any action other than DOWNLOADED, that is CANCELLED or ERROR, deletes the file,
        // including partial output and any file that was already at the path.
        if (!BROADCAST_DOWNLOADED.equals(broadcastIntent.getAction()))
            file.delete();
        sendBroadcast(broadcastIntent);
    }
}
