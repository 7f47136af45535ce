/*
 * Runs the AudioScreenCase jobs on Audio348107 and tests its track info, which a MetadataLoader
 * thread reads off the main thread. trackInfo waits for that thread, then idles the main looper so
 * the posted result reaches the dialog. The test plants tags for every asset descriptor, then
 * checks a readable file, a file whose retriever throws, and a missing asset.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio348107 screen's jobs (AudioScreenCase), and its track info read through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio348107Test extends AudioScreenCase {
    public Audio348107Test() {
        super(Audio348107.class);
    }

    /** Picks Track info on a row and waits for MetadataLoader's thread to post its outcome. */
    private void trackInfo(int row) throws InterruptedException {
        contextMenu(row, R.string.audio_context_menu_track_info);
        // getAllStackTraces lists only live threads, so a loader that has already finished is
        // skipped and its posted result waits on the looper for idle.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof MetadataLoader)
                thread.join();
        idle();
    }

    private String infoText(int id) {
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view reads as "(hidden)", so one string comparison checks both text and
        // visibility.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "(hidden)";
    }

    @Test
    public void trackInfoShowsTheFileAndItsTagsOrTellsTheyCannotBeRead() throws Exception {
        // Every file descriptor maps to the one key "asset", so each asset the screen opens gets
        // the tags planted on it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ave Maria");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
        open();
        trackInfo(1);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone G", infoText(R.id.title_text));
        assertEquals("audio/tone5.wav", infoText(R.id.file_name_text));
        assertEquals("Ave Maria Choir Hymns", infoText(R.id.tag_title_text) + " " + infoText(R.id.artist_text) + " " + infoText(R.id.album_text));
        assertEquals("(hidden)", infoText(R.id.shoutcast_text));

        // A file whose tags cannot be read still shows its title and file name (in a new screen:
        // Robolectric prepares a managed dialog only once).
        ShadowMediaMetadataRetriever.addException(asset, new IllegalArgumentException());
        open();
        trackInfo(0);
        assertEquals("audio/tone4.wav (hidden)", infoText(R.id.file_name_text) + " " + infoText(R.id.tag_title_text));

        openWithServiceTracks(new String[] {"audio/missing.wav"}, new String[] {"asset"});
        trackInfo(0);
        // A missing asset gives a toast instead of a dialog.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
