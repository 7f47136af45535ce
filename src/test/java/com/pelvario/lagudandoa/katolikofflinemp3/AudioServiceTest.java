/*
 * Drives AudioService through its start-command intents on the Audio347949 playlist under
 * Robolectric and checks the broadcasts it sends. Setup registers one receiver that records every
 * matching broadcast in order, binds the service to get its instance, then hands it a playlist
 * built from the Audio347949 resource arrays with auto-play off. Each test calls start, which
 * delivers an action straight to onStartCommand and drains the main looper, and playFor, which
 * advances the looper clock so the shadow player's position moves. Assertions read the recorded
 * list through extras and lastState, so they rely on broadcasts being kept in the order they
 * arrived.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Binds AudioService and starts it with the intents Audio347949 sends, on that screen's playlist;
 * ShadowMediaPlayer plays every track for DURATION ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every action and extra name the tests build; changing it changes what the
     * receiver listens for and which extras are read.
     */
    private static final String P = "com.pelvario.lagudandoa.katolikofflinemp3.";
    /**
     * Every data source reports this length, so playFor(DURATION) carries a track started at 0 to
     * its end.
     */
    private static final int DURATION = 3000;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order and kept for the whole test unless a test clears it,
     * so whole-list assertions see everything since setup.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAndHandOver() {
        // The second argument is a preparation delay of 0, so prepare completes as soon as the
        // looper idles and a track plays from the idle in start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        // An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
        // that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts are recorded when the main looper runs, which start and playFor both do
        // before any assertion.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        // No bindService happens: create() runs onCreate, then onBind is called directly with the
        // same intent, and its binder must be a ServiceBinder.
        IBinder binder = Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind);
        // The binder reaches the service through its service field; get() yields the instance
        // every test drives.
        service = (AudioService) ((ServiceBinder) binder).service.get();

        // The playlist is built the way the Audio347949 screen builds it: a storage key plus four
        // parallel arrays of files, titles, descriptions and types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.storageKey = "Audio347949/playlist_821519_633959_347949";
        playlist = expander.withResources(context, R.array.Audio347949_track_files, R.array.Audio347949_track_titles,
                R.array.Audio347949_track_descriptions, R.array.Audio347949_track_types).build();
        service.setPlaylist(playlist);
        service.queueIndex = 0;
        // With auto-play off, a test's own play action produces the first state broadcast, which
        // keeps "Preparing" first in the recorded list.
        service.setAutoPlay(false);
    }

    private void start(String action, int trackIndex) {
        // Every call uses flags 0 and start id 1; the idle afterwards runs the work and broadcasts
        // the command posted.
        Intent intent = new Intent(action, null, context, service.getClass()).putExtra(P + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(int millis) {
        // The shadow player's position follows this clock: playFor(1000) moves a playing track to
        // 1000 ms, while a paused one stays put.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A broadcast without the extra adds null, so the list's size counts matching broadcasts
     * whatever they carry.
     */
    private List<String> extras(String broadcast, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : broadcasts)
            if ((P + "broadcast." + broadcast).equals(intent.getAction()))
                values.add(intent.getStringExtra(P + "extra." + extra));
        return values;
    }

    private String lastState() {
        List<String> states = extras("STATE_CHANGED", "STATE");
        // Throws if no STATE_CHANGED has been recorded, for instance right after broadcasts is
        // cleared.
        return states.get(states.size() - 1);
    }

    @Test
    public void playPreparesThenPlaysTheChosenTrack() {
        // Playing index 1 also makes it the playlist's current index, checked below.
        start(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList(playlist.getItem(1).title), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, extras("TRACK_CHANGED", "STATE").size());
        assertEquals(1, playlist.getCurrentIndex());
        playFor(1000);
        // Exactly 1000 because there is no preparation delay and playback began on the idle inside
        // start.
        assertEquals(1000, service.getPosition());
        assertEquals(DURATION, service.getDuration());
        service.seekTo(2000);
        // Seeking needs this idle before the new position and its SEEK_POSITION broadcast,
        // expected to be the last one recorded, can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());
        assertEquals(2000, broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void pauseThenPlayResumesAndStopLeavesNoPosition() {
        start(service.getPlayAction(), 0);
        playFor(1000);
        start(service.getPauseAction(), 0);
        // The clock moves 500 ms while paused, yet the position stays at 1000.
        playFor(500);
        assertTrue(service.isPaused());
        assertEquals(1000, service.getPosition());

        // The play button sends the playlist's current index.
        start(service.getPlayAction(), playlist.getCurrentIndex());
        // Resuming adds one "Playing" with no second "Preparing", and the position is still 1000.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(1000, service.getPosition());

        start(service.getStopAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After stop the position reads -1 and hasTrack is false.
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasTrack());
    }

    @Test
    public void nextAndPreviousChangeTrackAndTheEndFollowsTheRepeatMode() {
        start(service.getPlayAction(), 0);
        // The intent carries track index 0, yet next moves from 0 to 1, so the extra does not
        // choose next's target.
        start(service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(1).title, service.getTrackTitle());
        start(service.getPrevAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        start(service.getPlayAction(), 2);
        // With the repeat mode the test starts with, the last track (index 2) ends and the service
        // stops.
        playFor(DURATION);
        assertEquals("Stopped", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start(service.getPlayAction(), 2);
        // ALL_TRACKS wraps from index 2 to 0 and keeps playing; track 0 starts as track 2 ends.
        playFor(DURATION);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Cleared so the list below holds only the replay of track 0.
        broadcasts.clear();
        playFor(DURATION);
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK replays track 0 at its end: one "Preparing", one "Playing", and the index
        // stays 0.
        assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
    }

    @Test
    public void aTrackThatCannotBeOpenedBroadcastsError() {
        // With this folder the first track cannot be opened: one ERROR with unable_to_play filled
        // with its title, then Stopped.
        playlist.folder = "missing";
        start(service.getPlayAction(), 0);
        assertEquals(Arrays.asList(context.getString(R.string.unable_to_play, playlist.getItem(0).title)),
                extras("ERROR", "ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());

        // The player fails while playing.
        playlist.folder = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            // The error fires 500 ms into playback, within the 1000 ms that playFor advances.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        // Drops the first part's broadcasts so exactly one ERROR is counted for this failure.
        broadcasts.clear();
        start(service.getPlayAction(), 0);
        playFor(1000);
        assertEquals(1, extras("ERROR", "ERROR_MESSAGE").size());
        assertEquals("Stopped", lastState());
    }
}
