/*
 * Runs each screen's PlaylistManager IntentService on the action intents the screens send and
 * checks the broadcasts, the files and the status each manager records. Intents are named from the
 * screen, the action and a FILENAME extra; handle creates a manager and delivers one intent on the
 * test thread, so its results are in place when it returns. broadcasts reads and then clears the
 * application's broadcast log, so each call returns only what was sent since the call before. The
 * managers hold their playlist in static state, set before an action and read after it. The last
 * test drives Playlist navigation directly, with no service.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The playlist managers, started with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * EXTRA prefixes every manager extra, both those the tests send and the STATUS read back.
     */
    private static final String P = "com.pelvario.lagudandoa.katolikofflinemp3.", EXTRA = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent intent(String screen, String action, String filename) {
        // For instance screen Audio347949 and action LOAD give P plus
        // "Audio347949.PlaylistManager.action.LOAD"; the filename may be null or empty.
        return new Intent(P + screen + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static <T extends IntentService> IntentServiceController<T> handle(Class<T> manager, Intent intent) {
        // handleIntent runs onHandleIntent for the given intent on this thread, so nothing is
        // queued.
        return Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    /** The broadcasts sent so far, as "ACTION STATUS" (STATUS when the broadcast has one). */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            sent.add((i.getAction().replaceAll(".*broadcast\\.", "") + " " + i.getStringExtra(EXTRA + "STATUS")).replace(" null", ""));
        // Clearing the log is what makes each call return only new broadcasts.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    /** What a screen hands the manager before it expands: an empty playlist with its storage key. */
    private Playlist screenPlaylist(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = screen + "/playlist";
        // With no resources added the playlist is empty, as the last assertion of the cancel test
        // expects.
        return expander.build();
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            titles.add(playlist.getItem(i).title + " " + playlist.getUri(i));
        return titles;
    }

    @Test
    public void expandReadsTheListEntryAndSavesTheResult() {
        // The manager starts from the empty playlist the screen hands it and fills it from the
        // arrays named in the intent.
        Audio347952_PlaylistManager.setCurrentPlaylist(screenPlaylist("Audio347952"));
        assertTrue(Playlist.isExpandable(app, R.array.Audio347952_track_types, R.array.Audio347952_track_files));
        handle(Audio347952_PlaylistManager.class, intent("Audio347952", "EXPAND", "Audio347952_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio347952_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio347952_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio347952_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio347952_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // Expanding then saving sends two broadcasts in that order.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        Playlist expanded = Audio347952_PlaylistManager.getCurrentPlaylist();
        assertEquals("[Tone C audio/tone1.wav, Tone F audio/tone4.wav, Tone G audio/tone5.wav, Tone A audio/tone6.wav]", titles(expanded).toString());
        assertEquals("Tones read from a list", expanded.getItem(3).description);
        assertEquals(PlaylistStatus.SAVED, Audio347952_PlaylistManager.readStatus(app));
        // The file is written to the application's files directory under the FILENAME given.
        assertTrue(app.getFileStreamPath("Audio347952_playlist.json").exists());
    }

    @Test
    public void loadGivesTheSavedTracksOrSaysWhyNot() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = "Audio347949/playlist";
        Playlist saved = expander.withResources(app, R.array.Audio347949_track_files, R.array.Audio347949_track_titles,
                R.array.Audio347949_track_descriptions, R.array.Audio347949_track_types).build();
        // Index 2 is saved with the tracks, so the load below can be checked for restoring it.
        saved.setCurrentIndex(2);
        Audio347949_PlaylistManager.setCurrentPlaylist(saved);
        handle(Audio347949_PlaylistManager.class, intent("Audio347949", "SAVE", "Audio347949_playlist.json"));
        // Cleared so the playlist read after LOAD can only come from the file.
        Audio347949_PlaylistManager.setCurrentPlaylist(null);
        // Discards the save's broadcast so the next check sees only the load.
        broadcasts();

        handle(Audio347949_PlaylistManager.class, intent("Audio347949", "LOAD", "Audio347949_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("[PLAYLIST_LOADED]", broadcasts().toString());
        Playlist loaded = Audio347949_PlaylistManager.getCurrentPlaylist();
        assertEquals(titles(saved), titles(loaded));
        assertTrue(loaded.isSameAs(saved) && loaded.isCurrentIndex(2) && loaded.getItem(0).isLocal());
        assertEquals(PlaylistStatus.FRESH, Audio347949_PlaylistManager.readStatus(app));

        // Sleeping 10 ms makes the file older than the 5 ms allowed next, so that load reports
        // STALE.
        Thread.sleep(10);
        handle(Audio347949_PlaylistManager.class, intent("Audio347949", "LOAD", "Audio347949_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        handle(Audio347949_PlaylistManager.class, intent("Audio347949", "LOAD", "missing.json"));
        handle(Audio347949_PlaylistManager.class, intent("Audio347949", "LOAD", ""));
        // An absent file reports NOT_FOUND, while an empty name broadcasts ERROR instead of
        // PLAYLIST_NOT_LOADED and leaves ERROR_LOADING as the status.
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND, ERROR ERROR_LOADING]", broadcasts().toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio347949_PlaylistManager.readStatus(app));

        // A file that holds no playlist: each manager says why and is no longer loading.
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        for (String screen : new String[] {"Audio347949", "Audio347951", "Audio347952", "Audio348107"})
            handle(Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class), intent(screen, "LOAD", "bad.json"));
        assertEquals(Collections.nCopies(4, "PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
        assertFalse(Audio348107_PlaylistManager.isLoading(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithNone() {
        Audio347951_PlaylistManager.setCurrentPlaylist(screenPlaylist("Audio347951"));
        // Saving works even for an empty playlist.
        handle(Audio347951_PlaylistManager.class, intent("Audio347951", "SAVE", "Audio347951_playlist.json"));
        assertEquals("[PLAYLIST_SAVED]", broadcasts().toString());
        assertTrue(app.getFileStreamPath("Audio347951_playlist.json").exists());

        Audio347951_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, saving fails with ERROR_SAVING in both the broadcast and the
        // status.
        handle(Audio347951_PlaylistManager.class, intent("Audio347951", "SAVE", "other.json"));
        assertEquals("[ERROR ERROR_SAVING]", broadcasts().toString());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio347951_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsTheLoadAndTheExpandThatFollow() {
        // This manager uses setPlaylist and getPlaylist, not setCurrentPlaylist.
        Audio348107_PlaylistManager.setPlaylist(screenPlaylist("Audio348107"));
        // CANCEL goes through startCommand, so it reaches the manager outside onHandleIntent; LOAD
        // and EXPAND are then handed to onHandleIntent on the same instance and both end
        // cancelled.
        Audio348107_PlaylistManager manager = Robolectric.buildService(
                Audio348107_PlaylistManager.class, intent("Audio348107", "CANCEL", null)).create().startCommand(0, 1).get();

        manager.onHandleIntent(intent("Audio348107", "LOAD", "Audio348107_playlist.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio348107_PlaylistManager.readStatus(app));
        manager.onHandleIntent(intent("Audio348107", "EXPAND", "Audio348107_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio348107_PlaylistManager.readStatus(app));
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", broadcasts().toString());
        // Nothing was loaded or expanded, so the playlist is still the empty one set at the start.
        assertEquals(0, Audio348107_PlaylistManager.getPlaylist().size());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        Playlist playlist = expander.withResources(app, R.array.Audio348107_track_files, R.array.Audio348107_track_titles,
                R.array.Audio348107_track_descriptions, R.array.Audio348107_track_types).build();
        // A new playlist's first advance lands on index 0; at the last index, an automatic advance
        // with repeat off returns false and stays at 2.
        assertTrue(playlist.advance(Playlist.PlaylistTrigger.MANUAL) && playlist.isCurrentIndex(0));
        playlist.setCurrentIndex(2);
        assertTrue(!playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC) && playlist.isCurrentIndex(2));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track on an automatic advance, but a manual advance still moves
        // from 0 to 1.
        assertTrue(playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC) && playlist.isCurrentIndex(2));
        playlist.setCurrentIndex(0);
        assertTrue(playlist.advance(Playlist.PlaylistTrigger.MANUAL) && playlist.isCurrentIndex(1));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        // ALL_TRACKS wraps both ways, previous from 0 to 2 and advance from 2 to 0; with repeat
        // off, previous at 0 returns false.
        assertTrue(playlist.previous() && playlist.isCurrentIndex(2));
        assertTrue(playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC) && playlist.isCurrentIndex(0));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertTrue(!playlist.previous() && playlist.isCurrentIndex(0));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Index -1 stands before the first track, and repeat is off, so the loop below ends once
        // every track has been visited.
        playlist.setCurrentIndex(-1);
        List<Integer> order = new ArrayList<>();
        while (playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC))
            order.add(playlist.getCurrentIndex());
        assertEquals(3, order.size());
        // Three steps that hold 0, 1 and 2 mean each track came up exactly once.
        assertTrue(order.containsAll(List.of(0, 1, 2)));
        // previous steps back through the shuffled order, to the second index visited, not to the
        // index one below.
        assertTrue(playlist.previous() && playlist.getCurrentIndex() == order.get(1));
    }
}
