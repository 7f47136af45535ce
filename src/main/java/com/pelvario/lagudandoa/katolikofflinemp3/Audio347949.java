/*
 * Shows one playlist of audio tracks in a list with transport controls and hands playback to a
 * bound AudioService. The playlist is built in place from resource arrays, or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio347949_PlaylistManager, which
 * replies through broadcasts that PlaylistManagerReceiver applies to currentPlaylist. The activity
 * and the service share Playlist objects: each time the activity hands one over with setPlaylist
 * it also resets queueIndex, and isPlayingPlaylist decides whether controls and broadcasts act on
 * the service or only on the local list. onStart binds the service and registers the receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so every service call guards
 * against a null audioService. Track info and sound setting run as multi-step flows: pendingItem
 * or the pending permission fields carry the request across dialogs, permission screens and async
 * callbacks until a result clears them.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that holds the list UI and the per-screen state; playback, caching, ringtone writing
 * and playlist loading all run in services reached through intents, bindings and broadcasts.
 */
@SuppressWarnings("UnusedParameters")
public class Audio347949 extends AndromoActivity
        implements View.OnClickListener, TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener {

    /**
     * Context menu group ids. onCreateContextMenu adds each entry with one of these as its group
     * and the list position as its item id, so onContextItemSelected reads the action from
     * getGroupId and the track from getItemId.
     */
    private static final int CONTEXT_TRACK_INFO = 6;
    /**
     * SET_RINGTONE, SET_NOTIFICATION_SOUND and SET_ALARM_SOUND also serve as the runtime
     * permission request codes and as the values kept in pendingPermissionRequest, and
     * requestSetSound maps them to RingtoneManager types.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    private static final int SHARE_SOUND = 4;
    /**
     * Group ids 11 to 19 select the per-track download, cache and transport actions that
     * onContextItemSelected runs; as with the ids above, the item id carries the playlist
     * position.
     */
    private static final int ACTION_MODE_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_MODE_DOWNLOAD = 12;
    private static final int ACTION_MODE_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_MODE_PLAY = 14;
    private static final int ACTION_MODE_RESUME = 15;
    private static final int ACTION_MODE_PAUSE = 16;
    private static final int ACTION_MODE_STOP = 17;
    private static final int ACTION_MODE_RESTART = 18;
    private static final int ACTION_MODE_DELETE_FROM_CACHE = 19;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;
    /**
     * Ids for the managed dialogs: 2 is the finished track info dialog, 3 the progress dialog
     * shown while the info is fetched. They live in a separate namespace from the menu group ids,
     * so sharing the value 2 with SET_NOTIFICATION_SOUND has no effect.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * The first two keys store enum names in the file from getAudioPreferences; the other three go
     * to this activity's own getPreferences(MODE_PRIVATE) file and are written by savePosition.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_POSITION_INDEX = "listIndex";
    private static final String PREFS_LAST_TRACK_INDEX = "currentTrack";
    private static final String PREFS_LAST_STATE = "playerState";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so a rotation keeps
     * the status text, track info fields and refresh state.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_LAST_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_PLAYLIST_REFRESH_MENU_ITEM = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * PLAYLIST_FILENAME is sent to the playlist manager with every load, save and expand request;
     * CACHE_FILENAME is loaded by the cache service once it connects; PLAYLIST_STORAGE_KEY is set
     * on each PlaylistExpander built here.
     */
    private static final String PLAYLIST_FILENAME = "Audio347949_playlist.json";
    private static final String CACHE_FILENAME = "Audio347949_cache.dat";
    private static final String PLAYLIST_STORAGE_KEY = "Audio347949/playlist_821519_633959_347949";

    /**
     * Extras read or written with the audio service intents and broadcasts. The receivers
     * registered in onStart filter on the action strings below, so a broadcast reaches this
     * activity only when its action equals one of them.
     */
    private static final String EXTRA_TRACK_INDEX = "com.pelvario.lagudandoa.katolikofflinemp3.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.pelvario.lagudandoa.katolikofflinemp3.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.pelvario.lagudandoa.katolikofflinemp3.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.pelvario.lagudandoa.katolikofflinemp3.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.pelvario.lagudandoa.katolikofflinemp3.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.pelvario.lagudandoa.katolikofflinemp3.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.pelvario.lagudandoa.katolikofflinemp3.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.pelvario.lagudandoa.katolikofflinemp3.extra.AUTOPLAY";
    private static final String ACTION_AUDIO_START = "com.pelvario.lagudandoa.katolikofflinemp3.audio.action.START";
    private static final String ACTION_STATE_CHANGED = "com.pelvario.lagudandoa.katolikofflinemp3.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.pelvario.lagudandoa.katolikofflinemp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.pelvario.lagudandoa.katolikofflinemp3.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.pelvario.lagudandoa.katolikofflinemp3.broadcast.TRACK_CHANGED";
    private static final String ACTION_AUDIO_ERROR = "com.pelvario.lagudandoa.katolikofflinemp3.broadcast.ERROR";
    private static final String ACTION_CACHE_DOWNLOAD = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.action.DELETE";
    private static final String ACTION_RINGTONE_SET = "com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions for the playlist manager service (LOAD, SAVE, EXPAND) and the broadcasts it answers
     * with, which PlaylistManagerReceiver handles.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_LOADED = "com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.STATUS";

    private static boolean first = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no colour name has been picked yet; onCreate picks a random index once, and the
     * share actions use that name in their fallback text when nothing else is available.
     */
    int colorNameIndex = -1;
    /**
     * pendingPermissionRequest holds a SET_* group id and pendingItemIndex the list position of a
     * sound request that is waiting on a dialog, the settings screen or a permission result; -1 in
     * either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * The track whose info is being fetched. It is set before the progress dialog is shown, read
     * in onPrepareDialog, cleared when the lookup ends or is cancelled, and saved in the bundle so
     * a recreated activity loads its playlist with no age limit.
     */
    AudioItem pendingItem;
    /**
     * volatile because MetadataDownloadListener.onError may write it from a background callback
     * while isDifferentFromLast reads it on the UI thread.
     */
    volatile String lastHtml;
    private StreamType streamType = StreamType.STREAM;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set before
     * bindService so a second onStart or playTrack does not bind again while the connection is
     * still pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Null until audioConnection connects and again after onDestroy; every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Only cleared by cacheConnection on disconnect.
     */
    private MetadataLoader metadataLoader;
    /**
     * The playlist shown by the list adapter. It is built in onCreate, replaced by the manager's
     * playlist on LOADED or EXPANDED, or swapped for the service's own object in
     * onServiceConnected when both describe the same list.
     */
    private Playlist currentPlaylist;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Saved in the bundle and recomputed by Playlist.isExpandable from the track types and files
     * arrays. When true, the playlist goes through the manager service, onStop saves it, and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshItem stays null, so
     * startRefresh only records the request in startProgressWhenReady.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; saved in the bundle, restored in onCreate, and compared
     * with the no_track string by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Set when startRefresh runs before the menu exists; onCreateOptionsMenu then expands the
     * refresh item's action view and clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Each flag gates both adding the context menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Placeholder until onCreate calls applyToolbarColor(-1), which replaces both colours with
     * theme values when the toolbar theme resolves.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;
    /**
     * Created when the activity object is constructed, so its Runnables run on the thread that
     * owns the activity, which is where the dialog and toast work posted to it has to happen.
     */
    private final Handler handler = new Handler();
    /**
     * Seek bar refresher that reposts itself every 1000 ms while the service reports playing;
     * updateSeekBar starts it, and it stops by not rescheduling itself.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                // getPosition returns -1 when there is no position; that case shows 0:00 rather
                // than a formatted time.
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                // Once playback pauses or stops the chain ends; a later Playing broadcast calls
                // updateSeekBar, which posts it again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Toggled by the blinker while playback is paused, so the current time label flashes;
     * stopBlinking sets the label visible again.
     */
    private boolean blinkVisible = false;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * True while the result dialog is up. The dialog's OK and cancel listeners clear it; it is
     * saved in the bundle, and when set at creation onCreate loads the playlist with a max age of
     * 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The running metadata lookup; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Values shown by the track info dialog. They are filled by fillTrackInfo or the listener
     * classes below, saved in the bundle, and an empty or null value hides that section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Scroll offset of the info dialog's description, restored by a posted scrollTo and reset to 0
     * for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * One toast reused by showToast, so quick mode changes replace the shown text instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * onCreate looks these up and sets them without null checks, and most methods use recyclerView
     * directly after that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation read in onCreate; -1 means the display was not available.
     */
    private int lastRotation = -1;
    /**
     * When true, refreshList and onServiceConnected start track 0 once and then clear it; onCreate
     * sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * onStop cancels and clears this task if it is set.
     */
    private TrackInfoLoader trackInfoLoader;

    /**
     * Row click from TrackAdapter. Negative positions, such as the -1 a recycler returns for a row
     * without a position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Yields "audio_event" because the literal is lowercased before the suffix is added.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu for one row. Every entry carries the row position as its item id
     * and the action as its group id, which is how onContextItemSelected tells them apart.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // With no playlist or an out-of-range position no entries are added, so no menu appears.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position))
            return;

        AudioItem item = currentPlaylist.getItem(position);

        // A null item still gets the sound and share entries, under a generic header, but no track
        // info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // isNotPhone is true when there is no TelephonyManager or the phone type is anything other
        // than PHONE_TYPE_NONE, so this entry depends on that result as well as on allowRingtone.
        if (allowRingtone && isNotPhone())
            menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        if (allowNotificationSound)
            menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

        if (allowAlarmSound)
            menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

        if (allowShare)
            menu.add(SHARE_SOUND, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio347949_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs when the user comes back from the write-settings screen opened by requestWriteSettings;
     * super is always called afterwards for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS) {
            // canWriteSettings is checked again because the user may have left the screen without
            // granting the permission.
            if (this.canWriteSettings()) {
                // Both values are needed to resume the request; requestSetSound may then still ask
                // for storage permission before the sound is set.
                if (this.pendingPermissionRequest != -1 && this.pendingItemIndex != -1)
                    this.requestSetSound(this.pendingPermissionRequest, this.pendingItemIndex);
            } else {
                // Clearing both values here means a later permission result cannot act on this
                // abandoned request.
                this.pendingPermissionRequest = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons wired in onCreate by comparing view ids.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands the whole local playlist to the service and asks it to play the local current
        // index, or index 0 when there is no playlist; the intent targets the service's runtime
        // class.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.currentPlaylist);
                // Every place in this activity that hands a playlist to the service resets
                // queueIndex to 0 at the same time.
                this.audioService.queueIndex = 0;

                String action = this.audioService.getPlayAction();
                Intent intent = new Intent(action, null, Audio347949.this, this.audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, (this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0));
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop need the bound service only to get its action strings; the service
            // itself handles the intent.
            if (this.audioService != null)
                this.startService(new Intent(this.audioService.getPauseAction(), null, Audio347949.this, this.audioService.getClass()));
        } else if (id == R.id.stop) {
            if (this.audioService != null)
                this.startService(new Intent(this.audioService.getStopAction(), null, Audio347949.this, this.audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, prev goes to the service. Otherwise only
            // the local current index moves and the list is redrawn, and nothing plays.
            if (this.isPlayingPlaylist())
                this.startService(new Intent(this.audioService.getPrevAction(), null, Audio347949.this, this.audioService.getClass()));
            else {
                if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio347949.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as prev: the service's next action, or Playlist.advance with the MANUAL
            // trigger on the local list.
            if (this.isPlayingPlaylist())
                this.startService(new Intent(this.audioService.getNextAction(), null, Audio347949.this, this.audioService.getClass()));
            else {
                if (this.currentPlaylist != null) {
                    this.currentPlaylist.advance(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio347949.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, starting from the saved preference rather
            // than the playlist field. SEQUENTIAL turns into SHUFFLE with the shuffle-on toast,
            // and any other saved mode turns into SEQUENTIAL.
            Playlist.ShuffleMode newShuffleMode;
            String message;
            Playlist.ShuffleMode oldShuffleMode = this.getSavedShuffleMode();
            if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            this.setShuffleMode(newShuffleMode, message);
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode; for example, a saved ONE_TRACK becomes ALL_TRACKS with the
            // repeating-all message.
            Playlist.RepeatMode newRepeatMode;
            String message;
            Playlist.RepeatMode currentRepeatMode = this.getSavedRepeatMode();
            switch (currentRepeatMode) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                // A mode outside the three known ones leaves newRepeatMode null, and then nothing
                // is changed or saved.
                default:
                    newRepeatMode = null;
                    message = null;
                    break;
            }
            if (newRepeatMode != null)
                this.setRepeatMode(newRepeatMode, message);
        }
    }

    /**
     * Runs the action chosen in a context menu. The item id is the list position set in
     * onCreateContextMenu; -1, or a group id not handled here, goes to super.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        // Every handled group returns true, even when a precondition such as a missing playlist
        // means nothing was done.
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            // Stores the item in pendingItem and shows the progress dialog; onPrepareDialog then
            // starts the lookup for that item.
            case CONTEXT_TRACK_INFO:
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioItem.stream.isLive();
                        this.pendingItem = audioItem;
                        this.showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Sound requests first need the write-settings permission: with it, requestSetSound
            // goes on to the storage permission check; without it, requestWriteSettings shows the
            // prompt and onActivityResult resumes the request later.
            case SET_RINGTONE:
                if (this.allowRingtone) {
                    if (this.canWriteSettings())
                        this.requestSetSound(SET_RINGTONE, position);
                    else
                        this.requestWriteSettings(SET_RINGTONE, position);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (this.allowNotificationSound) {
                    if (this.canWriteSettings())
                        this.requestSetSound(SET_NOTIFICATION_SOUND, position);
                    else
                        this.requestWriteSettings(SET_NOTIFICATION_SOUND, position);
                }
                break;
            case SET_ALARM_SOUND:
                if (this.allowAlarmSound) {
                    if (this.canWriteSettings())
                        this.requestSetSound(SET_ALARM_SOUND, position);
                    else
                        this.requestWriteSettings(SET_ALARM_SOUND, position);
                }
                break;
            // Shares a plain-text message about the chosen track through a chooser-free
            // ACTION_SEND; a missing item or playlist shows a toast and nothing is sent.
            case SHARE_SOUND:
                if (this.allowShare) {
                    intent = null;
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // Falls back to the listening_to text built from the colour name
                            // chosen in onCreate.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ColorNames.getColorName(this, this.colorNameIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(Audio347949.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(Audio347949.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        this.startActivity(intent);
                }
                break;
            // Download-and-play applies only to cacheable items that are not live streams. A bound
            // cache service is called directly; otherwise AudioCacheService is started with the
            // uri and autoplay set to true.
            case ACTION_MODE_DOWNLOAD_AND_PLAY:
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(position);
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.stream.isLive())) {
                        if (this.cacheService != null)
                            cacheService.download(audioItem.uri, false, true);
                        else {
                            intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, true);
                            this.startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as above, with autoplay false in both paths.
            case ACTION_MODE_DOWNLOAD:
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(position);
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.stream.isLive())) {
                        if (this.cacheService != null)
                            cacheService.download(audioItem.uri, false, false);
                        else {
                            intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this case does nothing.
            case ACTION_MODE_CANCEL_DOWNLOAD:
                if (this.currentPlaylist != null && this.cacheService != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(position);
                    if (audioItem != null)
                        this.cacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Play and resume both go through playTrack, which sets the index and starts the
            // service on that position.
            case ACTION_MODE_PLAY:
            case ACTION_MODE_RESUME:
                this.playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track, so the action from another row is ignored; autoplay is turned
            // off before the intent is sent.
            case ACTION_MODE_PAUSE:
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
                    this.audioService.queueIndex = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, Audio347949.this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case ACTION_MODE_STOP:
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
                    this.audioService.queueIndex = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, Audio347949.this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Restart rewinds in two ways. For the service's current track it seeks to 0 and also
            // resets saved cache progress; for any other row only the cache progress is reset,
            // which needs the cache service.
            case ACTION_MODE_RESTART:
                if (this.audioService != null && this.currentPlaylist != null) {
                    boolean changed = false;
                    if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(position)) {
                        this.audioService.queueIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null)
                            this.cacheService.setProgress(this.currentPlaylist.getUri(position), 0);

                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.currentPlaylist.getUri(position), 0);
                        changed = true;
                    }

                    // The list is redrawn only when one of the branches above changed something.
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy of the item, either directly on the bound cache service or
            // through an ACTION_CACHE_DELETE intent.
            case ACTION_MODE_DELETE_FROM_CACHE:
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null)
                            cacheService.deleteItem(audioItem.uri);
                        else {
                            intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen in a fixed order: controls stub, button listeners, recycler, restored
     * bundle state, then the playlist source, volume stream, banner and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio347949_activity_title);

        // The stub is swapped for the music_controls layout. NO_ID as the inflated id lets the
        // inflated view keep its own ids, so the findViewById calls below can find its buttons.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            // If inflation returns nothing, the stub is hidden.
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);

        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);

        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The recycler is required: it is dereferenced without a null check here and in several
        // methods later.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Picked once per activity instance and not saved in the bundle, so a recreated activity
        // may choose a different colour name.
        if (this.colorNameIndex == -1)
            this.colorNameIndex = ColorNames.randomIndex(this);

        // Becomes true when a track info lookup was pending at the moment the state was saved.
        boolean hurryPlaylistManager = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.lastHtml = savedInstanceState.getString(KEY_LAST_HTML);
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO_ITEM);
            // A restored pendingItem means the progress dialog is coming back, so the playlist
            // should be loaded without waiting.
            if (this.pendingItem != null)
                hurryPlaylistManager = true;
            this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts the last status text back in the title view at once, before the service has
            // connected.
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_PLAYLIST_REFRESH_MENU_ITEM);
            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared on every creation, so a new activity does not auto-play track 0.
        this.pendingRefresh = false;
        // While the manager service is loading, its playlist will arrive by broadcast, so no new
        // load starts here.
        if (!Audio347949_PlaylistManager.isLoading(this)) {
            // Expandable playlists are loaded through the manager; any other kind is built
            // directly from the resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio347949_track_types, R.array.Audio347949_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 0 when track info is showing or pending, and otherwise 24 * 60 *
                // 60 * 1000 = 86,400,000 ms.
                this.loadPlaylist(this.showingTrackInfo || hurryPlaylistManager ? 0 : (24 * 60 * 60 * 1000)); // 1 day
            } else {
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays, with the saved shuffle and repeat modes and this class as owner, and
                // shows it at once through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio347949_track_files, R.array.Audio347949_track_titles, R.array.Audio347949_track_descriptions, R.array.Audio347949_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = this.getSavedShuffleMode();
                tracksExpander.repeatMode = this.getSavedRepeatMode();
                tracksExpander.ownerClassName = this.getClass().getName();
                this.currentPlaylist = tracksExpander.build();

                this.refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; after a rotation the values restored from
            // the bundle above are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio347949_track_types, R.array.Audio347949_track_files);
                this.needRefreshAction = (this.playlistExpandable);
            }

            // If the manager is still expanding, the refresh spinner is requested, or deferred
            // until the menu exists.
            if (Audio347949_PlaylistManager.isExpanding(this))
                this.startRefresh();
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.lastRotation = display.getRotation();

        // -1 asks applyToolbarColor to use the theme's toolbar text colour.
        this.applyToolbarColor(-1);
    }

    /**
     * Creates the managed dialogs. Each id is created once and reused by showDialog until
     * removeDialog drops it, and onPrepareDialog fills it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState both look up
                // child views of this layout.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a rotation after closing the
                // dialog does not bring it back.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio347949.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio347949.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Indeterminate progress dialog shown during a lookup. Cancelling it aborts the task
            // and removes the dialog, so the next lookup starts with a new one.
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When no task is running, for example if the lookup has just finished,
                        // the cancel changes no state here.
                        if (Audio347949.this.trackInfoTask != null) {
                            Audio347949.this.trackInfoTask.cancel(true);
                            Audio347949.this.trackInfoTask = null;
                            Audio347949.this.pendingItem = null;
                            Audio347949.this.removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share item is shown as an icon or removed, depending on
     * showShareAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem menuItem;

        if (this.showShareAction) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed; keeping a reference
        // lets startRefresh and stopRefresh expand or collapse its action view.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts its progress view now.
            if (this.startProgressWhenReady)
                this.startRefresh();
        } else {
            // Clearing the reference makes startRefresh fall back to the startProgressWhenReady
            // flag.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata lookup and drops the service reference; unbinding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Handles the options menu. Items that leave handled false, including both shuffle choices,
     * are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item always just shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices count as handled only when a playlist exists; with none they fall
            // through to super and change nothing.
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Builds the share message. With the service holding a track it uses that track's
            // title and uri: a title T and uri U give the listening_to text for T, a space, then
            // U.
            case R.id.share:
                Intent intent;
                String message = "";
                if ((this.audioService != null && this.audioService.hasTrack())) {
                    String track = this.audioService.getTrackTitle();
                    // A title equal to the no_track string is treated as no title.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, track);

                    // The uri is appended only when the item reports hasUrl, and without a
                    // separator when no title text came first.
                    AudioItem serviceItem = this.audioService.getCurrentItem();
                    if ((serviceItem != null) && serviceItem.hasUrl()) {
                        if (message.length() > 0)
                            message += " ";

                        message += serviceItem.uri;
                    }
                } else {
                    // Without a service track, the local current item is used when the playlist
                    // has a current index.
                    if ((this.currentPlaylist != null) && (this.currentPlaylist.getCurrentIndex() != -1))
                        message = buildNowPlayingText(this.currentPlaylist.getItem());
                }
                // Empty text falls back to the colour name message.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, ColorNames.getColorName(this, this.colorNameIndex));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null)
                    this.startService(new Intent(this.audioService.getStopAction(), null, Audio347949.this, this.audioService.getClass()));
                handled = true;
                break;
            // Saves the scroll position first so refreshList can scroll back to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                this.savePosition();
                this.expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingConfig = false;
    }

    /**
     * Fills a managed dialog just before it is shown: the result dialog from the trackInfo fields,
     * the progress dialog by starting the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View headingView;
        View lineView;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Skipped when the flag is false or the view was never inflated, so the dialog
                // then keeps whatever it showed before.
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title)));

                    // Each optional section has a heading, a divider line and a text view; all
                    // three are shown when the value is non-empty and set GONE otherwise. The same
                    // pattern repeats for album, year, the stats block and the description.
                    headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Only the description section restores a scroll position.
                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // scrollTo is posted to run later on the UI thread, with the offset
                            // saved by onSaveInstanceState or the 0 set for a new lookup.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio347949.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG:
                // Copied into a final local so the completion listeners below refer to this item
                // even after pendingItem is cleared.
                final AudioItem requestedItem = this.pendingItem;
                if (requestedItem != null) {
                    // Live items use RemoteMetadataTask, but only when the uri differs from
                    // lastHtml; otherwise the dialog is filled at once from an empty result.
                    boolean isLive = requestedItem.stream.isLive();
                    if (isLive) {
                        // isDifferentFromLast is false for a null uri or one equal to lastHtml,
                        // which skips the download.
                        if (this.isDifferentFromLast(requestedItem.uri)) {
                            this.pendingItem = requestedItem;
                            RemoteMetadataTask.RemoteMetadataTaskCompletionListener listener = new RemoteMetadataTask.RemoteMetadataTaskCompletionListener() {
                                public void onTaskComplete(DownloadResult result) {
                                    showTrackInfo(requestedItem, result);
                                }
                            };
                            // Both task kinds report through a listener that calls showTrackInfo
                            // with the item captured above.
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{requestedItem.uri});
                        } else
                            this.showTrackInfo(requestedItem, DownloadResult.empty());
                    } else {
                        // Items that are not live are read from app assets when isLocal is true
                        // and fetched by ShoutcastMetadataTask otherwise.
                        this.pendingItem = requestedItem;
                        ShoutcastMetadataTask.ShoutcastMetadataTaskCompletionListener listener = new ShoutcastMetadataTask.ShoutcastMetadataTaskCompletionListener() {
                            public void onTaskComplete(DownloadResult result) {
                                showTrackInfo(requestedItem, result);
                            }
                        };
                        // The asset file descriptor is opened here on the UI thread and handed to
                        // the task.
                        if (requestedItem.isLocal()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                            this.trackInfoTask = assetMetadataTask;
                            try {
                                String assetPath = requestedItem.uri;
                                // Local items are opened from the app assets, with the playlist
                                // folder as a prefix when it is set. For example, folder "audio"
                                // and uri "a.mp3" give "audio/a.mp3". A playlist that has
                                // not arrived yet, as after a rotation, gives no folder.
                                String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder))
                                    assetPath = assetFolder + "/" + assetPath;

                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // A missing asset clears the lookup state so the progress dialog
                                // can be dismissed and the next lookup can start.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                // The dialog removal and toast are posted instead of run inline,
                                // so they happen after this preparation call returns.
                                if (this.handler != null)
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            Toast.makeText(Audio347949.this, getString(R.string.could_not_get_track_info_for_podcast, requestedItem.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        } else {
                            ShoutcastMetadataTask shoutcastMetadataTask = new ShoutcastMetadataTask(listener);
                            this.trackInfoTask = shoutcastMetadataTask;
                            shoutcastMetadataTask.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // No item to look up, so just dismiss the progress dialog.
                    if (this.handler != null)
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (this.getSavedRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the SET_* group id that was passed to requestPermissions. A grant sets
     * the sound for pendingItemIndex, and pending state is cleared afterwards whatever the
     * outcome, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                // A denial or an empty result array, which happens when the request is
                // interrupted, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, returning to the activity re-reads the manager's saved status:
     * EXPANDED starts a new expansion, SAVED reloads with a one-day max age, and any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio347949_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                this.loadPlaylist(24 * 60 * 60 * 1000); // 1 day
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the UI state that onCreate restores. The scroll offset is read from the live dialog
     * only while it is showing; otherwise the key is left out and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending lookup is stored, so its absence restores as null and no hurried load.
        if (this.pendingItem != null)
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO_ITEM, this.pendingItem);

        savedInstanceState.putString(KEY_LAST_HTML, this.lastHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        // These refresh flags let a rotated activity restore the refresh item and its spinner.
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_PLAYLIST_REFRESH_MENU_ITEM, this.needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the audio service and registers the three receivers each time the activity becomes
     * visible; onStop undoes all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a preference changed on another screen takes effect here.
        this.streamType = PodcastPreferences.getStreamType(this);

        // BIND_AUTO_CREATE creates the service if needed; the result arrives later in
        // audioConnection.onServiceConnected.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, Audio347949.this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // Each filter also requires CATEGORY_DEFAULT, so a broadcast reaches a receiver only
            // if it matches one of the listed actions.
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_AUDIO_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.registerReceiver(this.ringtoneReceiver, filter);
        }

        // Playlist manager results are received only between onStart and onStop; anything
        // broadcast while stopped is handled again through onRestart's status check.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.registerReceiver(this.playlistManagerReceiver, filter);
        }

        // Called right away, before the service connects; with audioService still null it only
        // disables the seek bar.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then tears down what
     * onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable)
            if (!Audio347949_PlaylistManager.isSaving(this))
                this.savePlaylist();

        // Cancels and drops any TrackInfoLoader still held in trackInfoLoader.
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }

        // Unbinds even when the connection is only requested, which also cancels a pending bind,
        // and resets both flags so the next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.stopBlinking();

        // Dropping these views makes updateSeekBar look up the seek bar again and set the title
        // from the service after the next start.
        this.titleView = null;
        this.seekBar = null;

        // Collapses the refresh item and clears any deferred spinner request.
        this.stopRefresh();
    }

    /**
     * -1 as the toolbar colour leaves the controls background unchanged; itemColor is passed on as
     * is, where -1 again selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int itemColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }

        this.applyToolbarColor(itemColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager service to load the saved playlist; the answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and NOT_LOADED leads to an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, Audio347949.this, Audio347949_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        this.startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for the toast messages. Any other value
     * throws, and the callers here only pass the three types handled.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(id);
    }

    /**
     * Builds the listening_to text for an item. A title T with album A, no artist and year Y gives
     * "T (A, Y)"; a title with no extras gives just T; with no title the uri alone is used; a null
     * item gives listening_to around an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String messageFormat;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Present fields are joined with ", " in album, artist, year order inside the
                // parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    messageFormat = item.title + " (";
                    if (hasAlbum) {
                        messageFormat += album;
                        if (hasArtist)
                            messageFormat += ", " + artist;
                        if (hasYear)
                            messageFormat += ", " + year;
                    } else if (hasArtist) {
                        messageFormat += artist;
                        if (hasYear)
                            messageFormat += ", " + year;
                    } else if (hasYear) {
                        messageFormat += year;
                    }
                    messageFormat += ")";
                } else {
                    messageFormat = item.title;
                }

                // The uri follows the title part after a space when the item reports hasUrl.
                if (item.hasUrl())
                    messageFormat = (messageFormat.length() > 0 ? messageFormat + " " : messageFormat) + item.uri;

                text = messageFormat;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        // The text is always wrapped in the listening_to format, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Recolours the controls. -1 takes the active colour from the toolbar theme; any other value
     * is used directly.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                this.activeColor = ThemeUtils.getToolbarTextColor(ThemeUtils.getThemedContext(this, themeResId));
        } else
            this.activeColor = color;

        // The inactive colour starts equal to the active one and is replaced only when the toolbar
        // theme resolves.
        this.inactiveColor = this.activeColor;

        int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);

        // Play, pause, prev, next and the time and title labels use the active colour; shuffle and
        // repeat start inactive until updateModeIcons applies the saved modes.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.activeColor);
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle drawable in the inactive colour; SHUFFLE
     * keeps the current drawable and only switches to the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the icon,
     * saves the mode name and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.currentPlaylist.shuffle();
        }

        // The service's playlist may be a different object from the local one, so it gets the mode
        // as well.
        Playlist currentServicePlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
        if ((currentServicePlaylist != null)) {
            currentServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service queue is shuffled only when isSameQueue is false against the local
                // playlist; with no local playlist it always counts as different.
                boolean playlistsDiffer = (this.currentPlaylist != null ? !currentServicePlaylist.isSameQueue(this.currentPlaylist) : true);
                if (playlistsDiffer)
                    currentServicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);

        // commit writes synchronously, so getSavedShuffleMode reads the new value immediately
        // afterwards.
        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour; ONE_TRACK uses the repeat-one
     * drawable and ALL_TRACKS the plain one, both ending in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service, the local playlist, the icon and the saved preference all receive the new mode,
     * each step skipped when its target is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);

        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    /**
     * Checks storage, the playlist, the index and the stream type before starting
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type; each
     * failed check shows its own toast and stops.
     */
    private void setSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        // Anything but MEDIA_MOUNTED stops here with a toast naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Audio347949.this, getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if ((this.currentPlaylist != null)) {
            // An out-of-range position is treated the same as a missing item.
            AudioItem item = (this.currentPlaylist.isValidIndex(position) ? this.currentPlaylist.getItem(position) : null);
            if (item != null) {
                // Live streams have no fixed file, so they cannot be set as a sound.
                if (item.stream.isLive()) {
                    Toast.makeText(Audio347949.this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds always go ahead; a ringtone goes ahead only when
                // isNotPhone is true and otherwise shows the ringtone-on-wifi message.
                if (this.isNotPhone() || !(type == RingtoneManager.TYPE_RINGTONE)) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(EXTRA_AUDIO_ITEM, item);
                    intent.putExtra(EXTRA_AUDIO_FOLDER, this.currentPlaylist.folder);
                    intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                    this.startService(intent);
                } else
                    Toast.makeText(Audio347949.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(Audio347949.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(Audio347949.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Second step of a sound request. It records the request, then either asks for storage
     * permission, with an explanation dialog when the system says one should be shown, or sets the
     * sound right away when the permission is already held.
     */
    private void requestSetSound(int type, int position) {
        this.pendingPermissionRequest = type;
        this.pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                this.showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest holds the SET_* id here, so
                                // onRequestPermissionsResult receives the same request code as the
                                // direct request below.
                                ActivityCompat.requestPermissions(Audio347949.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);

        } else {
            // Converts a SET_* group id to a RingtoneManager type; any other value leaves -1 and
            // nothing is set.
            int ringtoneType = -1;
            switch (type) {
                case SET_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case SET_NOTIFICATION_SOUND:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case SET_ALARM_SOUND:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    break;
                default:
                    break;
            }

            // Pending state is cleared right after this synchronous path, since no callback will
            // follow.
            if (ringtoneType != -1)
                this.setSound(position, ringtoneType);

            this.pendingPermissionRequest = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Records the request and asks the user to allow changing system settings; OK opens the system
     * screen for this app, and onActivityResult continues the flow.
     */
    private void requestWriteSettings(int type, int position) {
        this.pendingPermissionRequest = type;
        this.pendingItemIndex = position;

        String prompt = getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" scheme points the settings screen at this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.pelvario.lagudandoa.katolikofflinemp3"));
                        Audio347949.this.startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener and are told apart by the which argument; dismissing the
     * dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        boolean can = true;

        // Before Android M (API 23) there is no per-app write-settings permission, so the result
        // is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            can = (android.provider.Settings.System.canWrite(this));

        return can;
    }

    /**
     * Completion path for the metadata tasks. Lookup state is cleared at once so a new lookup can
     * start, and the dialog work is posted to the handler so it runs on the activity's thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            // Inside the runnable, the progress dialog is removed before the result dialog is
            // filled and shown, and the scroll offset is reset so the new description starts at
            // the top.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Turns a metadata result into the dialog fields. Artist, album and year are always cleared,
     * and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutCast;
        // A non-null result other than DownloadResult.empty() adds now-playing text and a listener
        // statistics block.
        if ((result != null) && (result != DownloadResult.empty())) {
            String nl = System.getProperty("line.separator");
            // The now-playing text follows the item title after a blank line, using the platform
            // line separator; with empty now-playing text only the title is used.
            this.trackInfoTitle = (result.getNowPlaying().length() > 0 ? item.title + nl + nl + result.getNowPlaying() : item.title);
            // Five lines: online or offline status depending on whether online is non-zero,
            // current and unique listeners, peak listeners, max listeners and bitrate.
            shoutCast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutCast = "";
        }

        this.trackInfoShoutcast = shoutCast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Rebuilds the seek bar and time labels from the service. The bar is enabled only while the
     * service plays this playlist, and the progress updater is scheduled when playback is running.
     */
    private void updateSeekBar() {
        // Looked up again each time because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService == null) || (!this.isPlayingPlaylist()))
                this.seekBar.setEnabled(false);
            else {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title comes from the service only when no title view is cached, which is
                    // the case after onStop or playTrack.
                    if (this.titleView == null)
                        this.setTrackTitle(this.audioService.getTrackTitle());

                    int position = this.audioService.getPosition();
                    String text;

                    // A -1 position shows 0:00, as in progressUpdater.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTime(text);

                    // getDuration is called again for the label; -1 shows 0:00.
                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                        text = TimeFormatter.format(duration);
                    else
                        text = "0:00";
                    this.setTotalTime(text);

                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                } else
                    this.seekBar.setProgress(0);

                // A new listener is attached on every call, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the setProgress calls made by this class report
                        // fromUser false and do not seek. The label still follows the drag even
                        // when the service is playing another playlist.
                        if (fromUser && Audio347949.this.audioService != null) {
                            if (isPlayingPlaylist())
                                Audio347949.this.audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play or pause button is chosen from the service's playing state.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist travels to the manager through a static setter rather than through extras, so
     * setCurrentPlaylist must run before the service handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, Audio347949.this, Audio347949_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio347949_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Makes trackIndex current locally, then hands the playlist to the service and sends a play
     * intent for that index, binding first when no connection exists yet.
     */
    private void playTrack(int trackIndex) {
        if (this.currentPlaylist != null)
            this.currentPlaylist.setCurrentIndex(trackIndex);

        // The item comes from the adapter, so an index the adapter does not know yields null, and
        // then nothing is sent to the service.
        TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);

        // Without a bound service only the local index changes; the connection's pendingRefresh
        // handling can start playback later.
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.queueIndex = 0;
            this.audioService.setAutoPlay(false);

            String action = this.audioService.getPlayAction();
            Intent intent = new Intent(action, null, Audio347949.this, this.audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            this.startService(intent);
            // Cleared so the next title update looks up the view again.
            this.titleView = null;
            // The play intent itself is used for bindService here; when already bound, the seek
            // bar is refreshed instead.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else
                this.updateSeekBar();
        }
    }

    /**
     * Puts currentPlaylist into the list, creating the adapter the first time and swapping its
     * playlist afterwards, then scrolls to the position saved by savePosition.
     */
    private void refreshList() {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null)
            this.recyclerView.setAdapter(new TrackAdapter(this, this, this, this.currentPlaylist,
                    R.layout.audio_list_row_audio347949));
        else {
            TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.currentPlaylist);
        }

        // Position 0 is used when nothing has been saved.
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt(PREFS_POSITION_INDEX, 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(position);
        }

        // A pending refresh starts track 0 when the service is stopped, or paused on a different
        // playlist; in every case the flag is cleared so it fires once.
        if (this.pendingRefresh && (this.currentPlaylist != null) && (this.audioService != null)) {
            boolean samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || ((this.audioService.isPaused()) && !samePlaylist))
                this.playTrack(0);

            this.pendingRefresh = false;
        }
    }

    /**
     * Also stores the text in statusText so it survives rotation and can be compared against the
     * no_track string later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null)
            this.titleView = (TextView) findViewById(R.id.track_title);

        if (this.titleView != null)
            this.titleView.setText(text);
    }

    /**
     * Saves the first fully visible row, with -1 stored as 0, plus the playlist's playback state
     * name and current index when a playlist exists.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREFS_POSITION_INDEX, index);
                    if (this.currentPlaylist != null) {
                        editor.putString(PREFS_LAST_STATE, this.currentPlaylist.playbackState.name());
                        editor.putInt(PREFS_LAST_TRACK_INDEX, this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The label view is looked up lazily and cached; it stays null until the layout contains it.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) findViewById(R.id.time_current);

        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) findViewById(R.id.time_total);

        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; it is separate from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.pelvario.lagudandoa.katolikofflinemp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = this.getAudioPreferences();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        if (settings != null)
            mode = Playlist.RepeatMode.valueOf(settings.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        // Fallback chain for a null result: the playlist's mode, then the service's, then OFF.
        if (mode == null) {
            if (this.currentPlaylist != null)
                mode = this.currentPlaylist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * True when the service's current playlist is this activity's playlist, as decided by
     * isSameAs, whatever the play state; most controls and AudioServiceReceiver use it to decide
     * whether to act.
     */
    boolean isPlayingPlaylist() {
        return ((this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSameAs(this.audioService.getPlaylist())));
    }

    /**
     * Same pattern as getSavedRepeatMode, with SEQUENTIAL as the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null)
            mode = Playlist.ShuffleMode.valueOf(settings.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (this.currentPlaylist != null)
                mode = this.currentPlaylist.shuffleMode;
            else if (this.audioService != null)
                mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Null or empty messages are ignored; otherwise the single cached toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private boolean isNotPhone() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // True when there is no TelephonyManager or when the device reports any phone type other
        // than PHONE_TYPE_NONE.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when the service is playing this playlist; in every other
        // case play is shown, and exactly one of the two is visible.
        playing = (playing && this.isPlayingPlaylist());

        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);

        if (this.playButton != null) {
            if (playing)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);

        if (this.pauseButton != null) {
            if (playing)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty expander
     * playlist carrying the storage key, saved modes and owner is handed over through the static
     * setter, and the reply is PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, this.getApplicationContext(), Audio347949_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = PLAYLIST_STORAGE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio347949_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio347949_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio347949_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio347949_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio347949_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // Asks the manager to save after expanding; the EXPANDED branch of PlaylistManagerReceiver
        // does not call savePlaylist itself.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        this.startService(intent);

        // Starts the refresh spinner, which is stopped on EXPANDED, on ERROR_EXPANDING and in
        // onStop.
        this.startRefresh();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else
            this.startProgressWhenReady = true;
    }

    private void stopRefresh() {
        if (this.refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);

        this.startProgressWhenReady = false;
    }

    /**
     * Makes the time label visible again so blinking cannot leave it hidden; with no cached label
     * the blinker is not stopped.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null)
            this.blinker.start();
    }

    /**
     * Sets both indicators from the saved preferences, not from the playlist fields.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getSavedShuffleMode());
        this.updateRepeatIcon(this.getSavedRepeatMode());
    }

    /**
     * False without a cache service or with a null or empty uri; otherwise checks that a file
     * exists at the cache path for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    // Keeps the current track position when handing the given playlist to the audio service.
    private void syncServicePlaylist(Playlist playlist) {
        // Called after currentPlaylist has been replaced, so playlist and currentPlaylist are the
        // same object here. If the service has no playlist, the new one is simply handed over.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Static sync step run before the comparisons below.
                Playlist.sync();
                // Index and state are copied only when the service's playlist does not match the
                // new one; if it is not even the same list, the service keeps its own playlist
                // untouched.
                if (!servicePlaylist.matches(this.currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist))
                        return;

                    // The service's index is kept when its item is the one playing. Otherwise the
                    // playing item is looked up in the new list, first as an item and then by uri:
                    // a playing item found at position 5 makes 5 current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOf(currentItem.uri);
                        } else
                            index = -1;
                    }

                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The service's playback state is copied so the list rows show the right state for
                // the playing track.
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.queueIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Updates the controls from the audio service's broadcasts, ignoring all of them unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if (ACTION_STATE_CHANGED.equals(action)) {
                String stateValue = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws when the state extra does not name a PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch (state) {
                    // Preparing shows the pause button and resets the time to 0:00 while the
                    // service buffers the next track.
                    case Preparing:
                        if (Audio347949.this.audioService != null)
                            setTrackTitle(Audio347949.this.audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped looks up the seek bar again because onStop may have cleared it,
                    // resets the progress, and clears the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing calls updateSeekBar, which sets the new duration and restarts the
                    // progress updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the time label blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row for the current track shows its
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                // Position broadcasts are dropped while the seek bar is not cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // service is stopped and the title currently shows something other than no_track.
                if (null == nowPlayingText || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped && null != statusText && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
                // Nothing to do.
            } else if (ACTION_AUDIO_ERROR.equals(action)) {
                // Error text replaces the track title; a missing message is ignored.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action)) {

            } else if (ACTION_RINGTONE_ERROR.equals(action)) {

            }
        }
    }

    /**
     * Applies the playlist manager's results to the screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service is bound and
                // its playlist is either null or the same as the old local one. It can only be
                // true with a non-null audioService, which the later setPlaylist call relies on.
                boolean playing = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The loaded playlist is read from the manager's static holder; when it is null,
                // nothing on the screen changes.
                Playlist newPlaylist = Audio347949_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // The saved modes are applied before syncing, so the service receives a
                    // playlist that already carries them.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.queueIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist restarts the blinking that the reload
                    // could not restore by itself.
                    if (audioService != null && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist was available, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same handling as LOADED, without savePlaylist, updateSeekBar or blinking.
                boolean playing = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio347949_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIcons();
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.queueIndex = 0;
                    }
                }

                // The spinner stops on EXPANDED even when no playlist was delivered.
                stopRefresh();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {

            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                String statusText = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (statusText != null) {
                    // valueOf throws if the status extra does not name a PlaylistStatus; only
                    // ERROR_EXPANDING changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background task that brings cache entries in line with playback. It returns true when any
     * entry changed, and onPostExecute then redraws the list.
     */
    final class TrackInfoLoader extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields through it from a
         * worker thread.
         */
        Audio347949 activity;

        @Override
        protected final Object doInBackground(Object... items) {
            boolean changes = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((activity.currentPlaylist != null) && activity.cacheService != null) {
                // Network state is read once per run, so every item in the loop uses the same
                // values.
                boolean wifi = NetworkState.isWifi();
                boolean canDownload = NetworkState.canDownload();
                boolean playing;
                AudioItem currentItem;

                if (activity.audioService != null) {
                    // When the service is playing another playlist, AudioItem.empty() is used as
                    // the item to compare each row against.
                    playing = (activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist()));
                    currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size; ++i) {
                        if (this.isCancelled())
                            break;

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean samePlayingItem = item.matches(currentItem);
                        // Only items known to the cache service are reconciled here; the status
                        // update for the playing item below applies either way.
                        if (activity.cacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A pinned entry is marked not downloaded unless the device is on wifi
                            // and the cached file exists.
                            if (cacheItem.pinned && !(wifi && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changes = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued downloads start when downloading is allowed, but only for
                            // cacheable items that are not live streams.
                            if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if ((item.isCacheable()) && (!item.stream.isLive()))
                                    activity.cacheService.download(item.uri, false, false);
                            } else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!playing) || (!samePlayingItem))) {
                                // A PLAYING or STREAMING status on an item the service is not
                                // playing is reset to STOPPED.
                                activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changes = true;
                            }
                        }
                        // The playing item gets STREAMING or PLAYING, or PAUSED when paused; a
                        // stopped service leaves it untouched and does not count as a change.
                        if (playing && samePlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                            } else if (activity.audioService.isPaused())
                                activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                            else
                                continue;

                            changes = true;
                        }
                    }
                } else {
                    // With no service there is nothing playing, so only the pinned-file check
                    // runs.
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size; ++i) {
                        if (this.isCancelled())
                            break;

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.cacheService.isCached(uri) && activity.cacheService.getItem(uri).pinned
                                && !(wifi && activity.isCachedFileAvailable(uri))) {
                            activity.cacheService.setDownloaded(uri, false);
                            changes = true;
                        }
                    }
                }
            }

            // The result is boxed so it fits AsyncTask's Object result type.
            return new Boolean(changes);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object object) {
            // A cancelled run or one with no changes leaves the list as it is.
            Boolean result = (Boolean) object;
            if (!this.isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Connection for the audio service bound in onStart and playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the service's ServiceBinder, whose reference yields the AudioService
            // instance.
            Audio347949.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Audio347949.this.serviceBound = true;
            Audio347949.this.updateSeekBar();

            // A paused service makes the time label blink right away.
            if (Audio347949.this.audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // The two playlists are reconciled only when the activity already has one; otherwise a
            // later LOADED or EXPANDED broadcast syncs them.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that describes a different list is left alone, so
                // playback of another screen's playlist continues.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For the same list, the service's object replaces the local one so that both
                    // refer to a single current index.
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the local playlist,
                    // with autoplay off so nothing starts on its own.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service connected starts track 0 now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicator icons are refreshed once the service is available.
            updateModeIcons();
        }

        // Only clears the bound flag; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio347949.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; once connected, the cache index is loaded from
     * CACHE_FILENAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A disconnect also drops the metadata loader.
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * False for a null uri or one equal to the last recorded value in lastHtml; true otherwise.
     */
    private boolean isDifferentFromLast(String uri) {
        return ((uri != null) && (!uri.equals(this.lastHtml)));
    }

    /**
     * Download callback bound to one AudioItem: the result goes to showTrackInfo with that item.
     */
    static final class MetadataDownloadListener implements RemoteMetadataTask.DownloadListener {
        /**
         * Holds the activity and the item so a result reported later is shown for the item that
         * was asked for.
         */
        final Audio347949 activity;
        final AudioItem item;

        MetadataDownloadListener(final Audio347949 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(DownloadResult result) {
            // Passes the result to showTrackInfo, which does the dialog work on the activity's
            // handler.
            this.activity.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(final String message, final int code) {
            // Only codes -3 and -1 record the message in lastHtml. Any other error code is ignored
            // here.
            if (code == -3 || code == -1) {
                this.activity.lastHtml = message;
            }
        }
    }

    /**
     * Shows the track info dialog from tag-style TrackInfo fields instead of a stream result.
     */
    static final class TrackInfoResultListener implements TrackInfoListener {
        final Audio347949 activity;
        final AudioItem item;

        TrackInfoResultListener(final Audio347949 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // GET_TRACK_INFO_DIALOG is removed before TRACK_INFO_DIALOG shows the collected fields.
            this.activity.removeDialog(GET_TRACK_INFO_DIALOG);
            this.activity.trackInfoTask = null;
            this.activity.pendingItem = null;
            // The title comes from the playlist item, and artist, album and year come from
            // trackInfo, or are set to empty strings when it is null.
            this.activity.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            }
            else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // trackInfoShoutcast is always cleared, whatever trackInfo holds.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            // The flag is set before TRACK_INFO_DIALOG is shown.
            this.activity.showingTrackInfo = true;
            // The seek bar is refreshed before the dialog opens.
            this.activity.updateSeekBar();
            this.activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Shows the info dialog with only the item's title and description; every other section is
     * cleared and therefore hidden.
     */
    static final class ItemInfoRunnable implements Runnable {
        final Audio347949 activity;
        final AudioItem item;

        ItemInfoRunnable(final Audio347949 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Lookup state is cleared first so a new request can start while this dialog is open.
            this.activity.removeDialog(GET_TRACK_INFO_DIALOG);
            this.activity.trackInfoTask = null;
            this.activity.pendingItem = null;
            this.activity.updateSeekBar();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Ends a failed lookup by closing the progress dialog and showing the failure toast.
     */
    static final class TrackInfoFailedRunnable implements Runnable {
        final Audio347949 activity;

        TrackInfoFailedRunnable(final Audio347949 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // GET_TRACK_INFO_DIALOG is removed before the toast appears.
            this.activity.removeDialog(GET_TRACK_INFO_DIALOG);
            // Unlike the other endings, this leaves trackInfoTask and pendingItem unchanged.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
