/*
 * Drives SetRingtoneService the way its callers do and checks the result through the platform. For
 * each of the three sound types, the service must answer with RINGTONE_SET. The type's default
 * sound must then point to a media row under the matching standard folder, and that row's bytes
 * must equal the bundled asset. An asset that does not exist must instead produce an ERROR
 * broadcast whose message names the file.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra keys and broadcast actions; the trailing dot lets P +
     * "AUDIO_ITEM" form the full key.
     */
    private static final String P = "com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.";
    private static final String ASSET = "audio/tone1.wav";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the intent the screens send, and returns the broadcast the service answers with. */
    private Intent setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", (String) null);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent runs on this thread rather than through startService, so the reply
        // broadcast is already recorded when the next line reads the list.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Takes the last broadcast, since each call appends one to the same application and the
        // test sends several.
        return sent.get(sent.size() - 1);
    }

    private static byte[] bytes(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void setsTheTrackAsDefaultSoundOrBroadcastsError() throws IOException {
        AudioItem item = new AudioItem(ASSET, "Tone C", "", AudioItem.TrackType.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertEquals(P + "RINGTONE_SET", setSound(item, types[i]).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The row's RELATIVE_PATH must begin with the type's standard folder, for example
            // Environment.DIRECTORY_RINGTONES for TYPE_RINGTONE.
            try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
                row.moveToFirst();
                assertTrue(row.getString(0).startsWith(folders[i]));
            }
            assertArrayEquals(bytes(app.getAssets().open(ASSET)), bytes(app.getContentResolver().openInputStream(sound)));
        }
        Intent error = setSound(new AudioItem("missing.mp3", "Gone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", error.getAction());
        assertTrue(error.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.ERROR_MESSAGE").contains("missing.mp3"));
    }
}
