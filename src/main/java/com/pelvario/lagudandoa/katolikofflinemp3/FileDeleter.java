/*
 * An AsyncTask. doInBackground deletes each path in turn and ANDs the outcomes, and onPostExecute
 * passes that single flag to the callback on the main thread.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether all of
 * them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        // The non-short-circuit &= keeps deleting after a failure. A missing file counts as a
        // failure, and an empty path list gives true.
        for (String path : paths)
            result &= new File(path).delete();
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
