/*
 * Owns a single MediaPlayer and drives it from start intents. PLAY loads a track from the assets
 * or a URL and prepares it asynchronously; onPrepared starts it, and onCompletion asks the
 * playlist for the next track or stops. Every player failure goes through fail, which stops and
 * then reports the error. The playlist set by a bound screen is shared state: the service reads
 * its folder and modes and writes back the index it plays. Each state change is broadcast with the
 * enum name and the last player type received.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with MediaPlayer. The screens bind it, start it with the
 * actions its getters return, and follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Broadcasts send these as name(), so receivers see these exact spellings.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Reset to 0 by the screens on every hand-over. It is not the current track: that is the
     * playlist's current index.
     */
    public int queueIndex;

    /**
     * Created in onCreate and released in onDestroy. Between tracks it is reused through reset
     * rather than recreated.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Null while stopped; play compares it by reference to decide whether to resume.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    /**
     * Taken from whichever bind or start intent came last; an intent without the extra keeps the
     * previous value.
     */
    private int playerType;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action))
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREV.equals(action)) {
            // The playlist moves its index and reports whether it did; nothing plays when it could
            // not move.
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.MANUAL))
                play(playlist.getCurrentIndex());
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or the first track when index is not in the playlist. The track
     * that is paused resumes where it stopped.
     */
    private void play(int index) {
        // With no playlist, or an empty one, PLAY does nothing and the state stays as it was.
        if (playlist == null || playlist.size() == 0)
            return;
        if (!playlist.isValidIndex(index))
            index = 0;

        AudioItem item = playlist.getItem(index);
        // Resumes only for the same object while paused. Paused on track 2, PLAY with 2 resumes;
        // PLAY with 3, or with 2 while Playing, reloads the track from its start.
        if (state == PlaybackState.Paused && item == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // The index moves first, so PREV and NEXT count from this track even if loading fails.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // MediaPlayer accepts setDataSource only in its Idle state, and reset returns it there
        // from any state.
        player.reset();
        try {
            if (item.isLocal()) {
                String folder = playlist.folder;
                // The asset path is joined to the playlist folder: folder "songs" and uri "a.mp3"
                // open "songs/a.mp3", while a null or empty folder opens "a.mp3". openFd throws
                // for an asset stored compressed, which leads to fail.
                AssetFileDescriptor descriptor = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                // The offset and length are needed because the asset is a slice of the package
                // file, not a file of its own.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else
                player.setDataSource(item.uri);
        } catch (IOException e) {
            // currentItem is already the new track, so the error message names it.
            fail();
            return;
        }

        // Screens hear Preparing, the track change and the new title before preparation begins;
        // onPrepared follows later from the player.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
        player.prepareAsync();
    }

    private void pause() {
        // Only a Playing track can pause. PAUSE during Preparing is ignored, so the track still
        // starts once it is ready.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // After reset no track is loaded, and clearing the item makes getTrackTitle return an
        // empty string.
        player.reset();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops, then broadcasts ERROR naming the track, so the screens show the message after the
     * Stopped state has cleared their title.
     */
    private void fail() {
        // The message is built before stop, because stop clears the item and the title would then
        // be empty.
        String message = getString(R.string.unable_to_play, getTrackTitle());
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist moves on by its repeat and shuffle modes; with no track
     * left the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC marks a natural end, unlike the MANUAL trigger that NEXT passes; the playlist
        // decides both whether and where to move.
        if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // The state is stored before the broadcast is sent, so getState agrees with what receivers
        // are told.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public void seekTo(int position) {
        // Seeking is only legal on a prepared player, so it is ignored while Preparing or Stopped,
        // and no position broadcast is sent.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /**
     * The position in milliseconds, -1 while no track is ready.
     */
    public int getPosition() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, -1 while no track is ready.
     */
    public int getDuration() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * True when the current track is played from its URL rather than from the assets.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isLocal();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The screens turn it off on every hand-over; nothing in the service plays by itself.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported as defaults.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode lives on the playlist, so it is dropped when no playlist is set and replaced
        // when a new playlist is handed over.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters let bound screens build start intents without naming the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * onStartCommand handles these start actions; it ignores any other action without error.
     */
    final static public String ACTION_PLAY = "com.pelvario.lagudandoa.katolikofflinemp3.audio.action.PLAY";
    final static public String ACTION_PAUSE = "com.pelvario.lagudandoa.katolikofflinemp3.audio.action.PAUSE";
    final static public String ACTION_STOP = "com.pelvario.lagudandoa.katolikofflinemp3.audio.action.STOP";
    final static public String ACTION_PREV = "com.pelvario.lagudandoa.katolikofflinemp3.audio.action.PREV";
    final static public String ACTION_NEXT = "com.pelvario.lagudandoa.katolikofflinemp3.audio.action.NEXT";

    /**
     * PLAYER_TYPE is read from both bind and start intents and echoed in every state broadcast.
     */
    final static public String EXTRA_TRACK_INDEX = "com.pelvario.lagudandoa.katolikofflinemp3.extra.TRACK_INDEX";
    final static public String EXTRA_PLAYER_TYPE = "com.pelvario.lagudandoa.katolikofflinemp3.extra.PLAYER_TYPE";
    final static public String EXTRA_STATE = "com.pelvario.lagudandoa.katolikofflinemp3.extra.STATE";
    final static public String EXTRA_SEEK_POSITION = "com.pelvario.lagudandoa.katolikofflinemp3.extra.SEEK_POSITION";
    final static public String EXTRA_NOW_PLAYING_TEXT = "com.pelvario.lagudandoa.katolikofflinemp3.extra.NOW_PLAYING_TEXT";
    final static public String EXTRA_ERROR_MESSAGE = "com.pelvario.lagudandoa.katolikofflinemp3.extra.ERROR_MESSAGE";

    public final static String BROADCAST_STATE_CHANGED = "com.pelvario.lagudandoa.katolikofflinemp3.broadcast.STATE_CHANGED";
    public final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pelvario.lagudandoa.katolikofflinemp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public final static String BROADCAST_POSITION_CHANGED = "com.pelvario.lagudandoa.katolikofflinemp3.broadcast.POSITION_CHANGED";
    public final static String BROADCAST_TRACK_CHANGED = "com.pelvario.lagudandoa.katolikofflinemp3.broadcast.TRACK_CHANGED";
    public final static String BROADCAST_ERROR = "com.pelvario.lagudandoa.katolikofflinemp3.broadcast.ERROR";
}
