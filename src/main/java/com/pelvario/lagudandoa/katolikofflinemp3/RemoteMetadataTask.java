/*
 * Fetches the status page that sits beside a stream's URL in the background, parses it into a
 * DownloadResult, and reports either the result or an error code to a DownloadListener.
 * doInBackground records the error message and code in fields, and onPostExecute reads them once
 * the task is back on the UI thread; a null result is the sign that they are set. The constructor
 * that takes a completion listener wraps the simpler listener and turns every error into an empty
 * result.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

/**
 * Reads a stream's status from its server's status page, /7.html on the stream's host, in the
 * background, and hands the result to its listener on the UI thread.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    public interface RemoteMetadataTaskCompletionListener {
        /** Gets DownloadResult.empty() when the status could not be read. */
        void onTaskComplete(DownloadResult result);
    }

    public interface DownloadListener {
        void onResult(DownloadResult result);

        /**
         * Code -1: the page could not be fetched (the message tells why). Code -3: the page is
         * not a status line (the message is the page).
         */
        void onError(String message, int code);
    }

    private final DownloadListener listener;
    private String errorMessage;
    private int errorCode;

    public RemoteMetadataTask(final RemoteMetadataTaskCompletionListener listener) {
        this(new DownloadListener() {
            @Override
            public void onResult(DownloadResult result) {
                listener.onTaskComplete(result);
            }

            @Override
            public void onError(String message, int code) {
                listener.onTaskComplete(DownloadResult.empty());
            }
        });
    }

    public RemoteMetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        String page;
        try {
            URLConnection connection = new URL(new URL(uris[0]), "/7.html").openConnection();
            // Shoutcast servers give the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // page as one token; an empty body gives no token, and page becomes the empty
                // string.
                page = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } catch (IOException e) {
            this.errorMessage = e.toString();
            this.errorCode = -1;
            return null;
        }
        // A page that parse cannot read gives null, and the page text itself is then kept as the
        // error message.
        DownloadResult result = DownloadResult.parse(page);
        if (result == null) {
            this.errorMessage = page;
            this.errorCode = -3;
        }
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result != null)
            this.listener.onResult(result);
        else
            this.listener.onError(this.errorMessage, this.errorCode);
    }
}
