/*
 * Each request runs on the IntentService worker thread, one at a time, and its only answer is a
 * broadcast that repeats the requested file name, so a receiver can tell which index it concerns.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the audio cache index from the named file in the app's private storage and broadcasts it
 * with LOADED (an empty index when there is no such file yet), or broadcasts ERROR, with that name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The reply starts as LOADED and a failure only swaps its action, so both outcomes carry
        // the file name.
        Intent broadcastIntent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheLoader.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        try {
            AudioCacheMap cache = new AudioCacheMap();
            // A missing file is not an error: before any index has been saved, the fresh empty map
            // is sent.
            if (getFileStreamPath(filename).exists()) {
                ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
                try {
                    cache = (AudioCacheMap) in.readObject();
                } finally {
                    in.close();
                }
            }
            // The cast picks the Parcelable overload of putExtra, because the map is also
            // Serializable and the call would otherwise be ambiguous.
            broadcastIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (Parcelable) cache);
        } catch (IOException | ClassNotFoundException e) {
            // A failure is raised before the cache is attached, so the ERROR reply carries no
            // cache extra.
            broadcastIntent.setAction("com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcastIntent);
    }
}
