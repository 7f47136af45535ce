/*
 * Handles one intent at a time on IntentService's worker thread. It reads the item, the asset
 * folder and the sound type from the extras, builds the media store row, streams the bytes into
 * it, and sets the new entry as the default sound for that type. Both success and IOException are
 * reported only by broadcast, so a caller must listen for the two actions to learn the outcome.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (from the playlist's folder in the assets, or from its URL) into the public
 * folder for its sound type through the media store, which registers it, and makes it the
 * default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    private static final String ACTION_RINGTONE_SET = "com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.pelvario.lagudandoa.katolikofflinemp3.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE; any type that is neither notification nor
        // alarm is filed under the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        String path = item.uri;
        // Only local items get the folder prefix, and only when it is non-empty: folder "songs"
        // and uri "a.mp3" give the asset path "songs/a.mp3", while a remote URL is used as it is.
        if (item.isLocal() && folder != null && !"".equals(folder))
            path = folder + "/" + path;
        // The last path segment, such as a.mp3, becomes the display name and, through its
        // extension, the source of the MIME type; an unknown extension yields a null MIME type.
        String name = Uri.parse(path).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // From Android 10 the media store places the file by RELATIVE_PATH; earlier versions need
        // the full file path in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        else
            values.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(directory), name).getPath());
        // The flags mark which kind of sound the new entry is and match the chosen type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The source is opened before the row is inserted, so a missing asset or an unreachable
        // URL fails with IOException before anything is added to the media store.
        try (InputStream in = (item.isLocal() ? getAssets().open(path) : new URL(path).openStream())) {
            // The media store makes the file in the public folder and registers it.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the copy.
                for (int count; (count = in.read(buffer)) > 0; )
                    out.write(buffer, 0, count);
            }
            // The entry becomes the default only after the copy has finished and closed, so a
            // failed copy leaves the previous default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            sendBroadcast(new Intent(ACTION_RINGTONE_SET));
        } catch (IOException e) {
            sendBroadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }
}
