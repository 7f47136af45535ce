package com.pelvario.lagudandoa.katolikofflinemp3;

import android.os.AsyncTask;

/**
 * The common type of the metadata tasks that the track info dialog waits for, so that the screen
 * can cancel whichever one is running.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, DownloadResult> {
}
