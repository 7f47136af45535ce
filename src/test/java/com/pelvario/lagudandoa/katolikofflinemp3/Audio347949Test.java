/*
 * Runs the shared AudioScreenCase jobs against Audio347949 and adds one track info test. The test
 * picks Track info from row 1's context menu and reads the dialog. It then makes the service play
 * a single missing asset, which ends in a toast naming the file. Last, it plays one URL track
 * whose title tag was planted in ShadowMediaMetadataRetriever.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The Audio347949 screen's jobs (AudioScreenCase), and its track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio347949Test extends AudioScreenCase {
    public Audio347949Test() {
        super(Audio347949.class);
    }

    @Test
    public void trackInfoShowsTheTrackOrTellsItCannotBeRead() {
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone D", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short D tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // The list has the screen's own storage key, so the screen shows the service's single
        // missing track as row 0.
        openWithServiceTracks(new String[] {"audio/missing.wav"}, new String[] {"asset"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(activity.getString(R.string.could_not_get_track_info_for_podcast, "audio/missing.wav"), ShadowToast.getTextOfLatestToast());

        // A file at a URL shows its own tags, as an asset does.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:1/a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Ave");
        openWithServiceTracks(new String[] {"http://127.0.0.1:1/a.mp3"}, new String[] {"stream"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        // Only the end is checked, so the title text may carry something before the tag.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString().endsWith("Ave"));
    }
}
