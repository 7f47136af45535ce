/*
 * Serializes the index received in the start intent into the app's private storage, replacing any
 * earlier content of that file. It reports the outcome only by a broadcast that names the file.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the audio cache index it is given to the named file in the app's private storage, then
 * broadcasts SAVED, or ERROR, with that name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The cast relies on the sender having put an AudioCacheMap under this key.
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheSaver.broadcast.SAVED";
        try {
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
            try {
                // Default serialization writes the items map and skips the transient listener.
                out.writeObject(cache);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Only the action changes on failure; both replies carry the file name and nothing
            // else.
            action = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheSaver.broadcast.ERROR";
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
