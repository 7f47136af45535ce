/*
 * Drives a music-player screen that lists a playlist built from resource arrays and controls
 * playback through a bound AudioService. onCreate either builds the playlist directly or asks
 * Audio347952_PlaylistManager to load or expand it. PlaylistManagerReceiver takes the manager's
 * answer, syncs it with the service and refreshes the list. onStart binds the service and
 * registers three receivers, and onStop unbinds and unregisters them. Shuffle and repeat modes
 * persist in a named preference file, while scroll position and playback state go to the
 * activity's own preferences. Context-menu actions set ringtones after permission checks, share
 * text, manage cache downloads and open a track-info dialog fed by background metadata tasks.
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
import android.provider.Settings;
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

public class Audio347952 extends AndromoActivity implements View.OnClickListener, TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener {
    /**
     * Playlist file name sent with every LOAD, SAVE and EXPAND request, so all three manager
     * actions work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio347952_playlist.json";
    /**
     * Cache file name passed to AudioCacheService.loadCache each time the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio347952_cache.dat";

    /**
     * Name of the preference file that prefs() opens. Only the repeat and shuffle modes are stored
     * here; POSITION_KEY, STATE_KEY and TRACK_KEY are written to the activity's own getPreferences
     * store instead.
     */
    private static final String PREFS_NAME = "com.pelvario.lagudandoa.katolikofflinemp3.AudioActivity";
    private static final String POSITION_KEY = "listIndex";
    private static final String STATE_KEY = "playerState";
    private static final String TRACK_KEY = "currentTrack";
    private static final String REPEAT_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_KEY = "PLAYLIST_MODE";

    /**
     * Storage key given to every PlaylistExpander this activity builds, both in onCreate and in
     * startPlaylistExpand.
     */
    private static final String PLAYLIST_KEY = "Audio347952/playlist_821519_633959_347952";

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * These three codes serve twice: as the request code for requestPermissions and as the value
     * of pendingType. That lets ensureStoragePermission and onRequestPermissionsResult switch on
     * the same numbers to pick the ringtone, notification or alarm type.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending save, and it stays distinct from the permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private Playlist playlist;

    private AudioService audioService;
    private MetadataLoader metadataLoader;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Initial tint only; applyToolbarColor overwrites both this and inactiveColor when onCreate
     * calls it with UNKNOWN_TOOLBAR_COLOR.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * audioServiceBound is true between onServiceConnected and an unbind or disconnect.
     * bindPending covers the gap after bindService is called, so onStart does not bind twice and
     * onStop still unbinds a connection that has not yet reported.
     */
    private boolean audioServiceBound = false;
    private boolean bindPending = false;
    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles the service's
     * playlist with the shown one and redraws the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from it.
            // updatePlayerControls then runs at once, so the seek bar and buttons reflect the
            // service before the playlists are reconciled below.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            audioServiceBound = true;
            updatePlayerControls();
            // A service that is already paused when the screen binds restarts the blinking time
            // display, just as the Paused broadcast does in AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // An empty service receives this activity's playlist with auto-play off. A service
            // already holding an equivalent playlist (isSameAs) has its instance adopted, so the
            // activity, the adapter and the service then share one Playlist object. A service
            // holding some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                    TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // pendingRefresh asks for playback from the first track once a service exists. It
                // is cleared here so that a later reconnect does not restart playback.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are drawn from the persisted modes. They fall back to the playlist's
            // or the service's modes only when prefs() returns null.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the audioService field keeps its last value
            // until onDestroy sets it to null.
            audioServiceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Connection to AudioCacheService, whose bound instance the cache context actions and
     * CacheSyncTask use directly.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            // Every connect reloads CACHE_FILENAME into the cache service, not only the first one.
            audioCacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A disconnect drops metadataLoader along with the bound flag.
            metadataLoader = null;
        }
    };

    /**
     * The visibility the blinker will apply next. It starts false, so the first tick hides the
     * current time and each later tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * This Handler is created with the activity on the main thread. showTrackInfo and the failed
     * asset-open path post their dialog work through it.
     */
    private final Handler handler = new Handler();
    // Toggles the current time view while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. Each run copies the position into the seek bar and the time
     * label, and posts itself again only while the service reports playing, so the chain ends by
     * itself after a pause or stop. A position of -1 is passed to the bar unchanged, while the
     * label shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The refresh action item from the options menu. It is null until onCreateOptionsMenu runs,
     * and stays null when that method removes the item, which is why beginRefresh and endRefresh
     * check it.
     */
    private MenuItem refreshItem;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private static boolean flagEnabled = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Feature switches for the context menu. Each one gates both whether onCreateContextMenu adds
     * its entry and whether onContextItemSelected acts on it. shareMenuEnabled gates the share
     * item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * State of the track-info dialog. The metadata callbacks fill these fields, onPrepareDialog
     * renders them, and onSaveInstanceState together with onCreate carries them across recreation,
     * so a reopened dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched. It is saved as GettingTrackInfo, so a
     * recreated activity knows a fetch was under way. trackInfoTask is the running metadata task,
     * which the progress dialog's cancel or onDestroy cancels.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written by MetadataDownloadListener.onError and compared by hasNewBadHtml. It is volatile,
     * so a write made on any thread is visible when the main thread reads it in onPrepareDialog.
     */
    volatile String lastBadHtml;

    /**
     * The value -1 means no colour index has been chosen yet. onCreate replaces it with
     * ColorNames.randomIndex, and both share actions pass it to ColorNames.getColorName to build
     * their fallback text.
     */
    int defaultColor = -1;

    /**
     * Builds the share text for one item. When there is a title, any non-empty album, artist and
     * year are appended in parentheses in that order, and then the uri if item.hasUrl(). For
     * example, title Song with an empty album, artist Art and year 1999 gives "Song (Art, 1999)".
     * Without a title only the uri is used. The result is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URL is appended only after a title; the branch for an item without a title
                // uses the uri on its own.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records type and position in pendingType and pendingIndex first, because the permission
     * answer arrives later in onRequestPermissionsResult, which reads pendingIndex. If storage
     * writing is already granted, the save runs at once and the pair is reset to -1. Otherwise the
     * permission is requested, with an explanation dialog shown first when the platform says a
     * rationale is due.
     */
    private void ensureStoragePermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType doubles as the request code, so the answer is
                                    // routed to the matching case in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(
                                        Audio347952.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType
                                    );
                                    break;
                                // Cancel, or any other button, abandons the request. The pair is
                                // reset to -1, so onActivityResult sees that nothing is pending.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // With the permission already held, the type code is mapped to its RingtoneManager
            // type and saved directly. An unknown type matches no case and only clears the pending
            // pair.
            switch (type) {
                case SET_RINGTONE_PERMISSION_REQUEST :
                    saveToMedia(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST :
                    saveToMedia(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST :
                    saveToMedia(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The expander
     * carrying the saved modes goes over through the static setCurrentPlaylist before
     * startService, and the intent carries the four array ids and SAVE_AFTER_EXPANDING.
     * beginRefresh starts the refresh indicator, which endRefresh stops on PLAYLIST_EXPANDED or on
     * an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.Audio347952.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio347952_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = savedShuffleMode();
        expander.repeatMode = savedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio347952_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio347952_track_files);
        intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio347952_track_titles);
        intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio347952_track_descriptions);
        intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio347952_track_types);
        intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        beginRefresh();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio347952_activity_title);
    }

    /**
     * Lower-cases the activity type and adds a suffix, giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Attaches a TrackAdapter on the first call and afterwards gives the current playlist to the
     * existing adapter. It then scrolls to the row that savePosition stored. It returns early
     * while the recycler has not been set up.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio347952));
        }
        else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt(POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // With a refresh pending, playback restarts from track 0 only if the service is still
        // preparing, or is paused on a playlist not equivalent to this one. The flag is cleared in
        // every case.
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean isSameAsService = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !isSameAsService)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Maximum playlist age sent with a LOAD request: 86,400,000 ms is 24 hours.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager.
     * Only then does the activity load, save and re-expand through the manager. The value is kept
     * across recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    /**
     * maxAge is sent as the MAX_AGE_MILLISECS extra of the LOAD request. The outcome arrives
     * asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.Audio347952.PlaylistManager.action.LOAD", null, this, Audio347952_PlaylistManager.class);
        intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Wires up the player controls, restores the dialog and refresh state, and then decides how
     * the playlist arrives. The saved state must be read before that decision, because an open or
     * pending track-info dialog changes the maximum age used for loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio347952_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the music_controls layout. With NO_ID as the inflated id,
            // the inflated view keeps whatever id its own layout gives it.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already cached; updatePlayPause uses the same
        // lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize lets the list skip re-measuring its own size when the adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A new colour index is chosen for each new activity instance, because defaultColor is not
        // written to the saved bundle.
        if (defaultColor == -1) {
            defaultColor = ColorNames.randomIndex(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the values that onSaveInstanceState wrote, so the keys must match those there,
        // including "LastBad7Html". A non-null GettingTrackInfo parcel means a metadata fetch was
        // running when the old instance went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved status text goes back into the title view right away, before any
                // service connection exists.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // pendingRefresh starts false on every creation, so neither onServiceConnected nor
        // refreshPlaylistView auto-plays until something sets it.
        pendingRefresh = false;

        // When the manager is not already loading, an expandable playlist is requested from it.
        // The maximum age is normally 24 hours, but 0 when a track-info dialog is open or being
        // fetched. Any other playlist is built straight from the four resource arrays and shown at
        // once.
        if (!Audio347952_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio347952_track_types, R.array.Audio347952_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
                }
                else {
                    loadPlaylist(0l);
                }
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                    this,
                    R.array.Audio347952_track_files,
                    R.array.Audio347952_track_titles,
                    R.array.Audio347952_track_descriptions,
                    R.array.Audio347952_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = savedShuffleMode();
                resourceExpander.repeatMode = savedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy, so no new request is sent. On a fresh start the expandable flag
            // is computed so the refresh action appears; after recreation the restored values
            // stay. An expansion in progress restarts the refresh indicator.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio347952_track_types, R.array.Audio347952_track_files);

                needRefreshAction = playlistExpandable;
            }
            if (Audio347952_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        // The volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Resolves the control colours from the toolbar theme and tints the player controls.
        // onToolbarSwatchReady repeats this later with the swatch's default colour.
        applyToolbarColor(UNKNOWN_TOOLBAR_COLOR);
    }

    /**
     * Ids for the managed showDialog and onCreateDialog mechanism. Id 2 shows the collected track
     * info; id 3 is the spinner whose preparation starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

    /**
     * True while the track-info dialog is on screen. Its OK button or a cancel clears it, it is
     * saved across recreation, and onPrepareDialog checks it before filling the dialog.
     */
    boolean showingTrackInfo;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so that onPrepareDialog and
            // onSaveInstanceState can reach its child views and its scroll position.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO_PROGRESS : {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch, forgets the pending item and removes
                // the dialog, so the next fetch builds a new one. If no task is recorded, nothing
                // is done.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default :
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * A permission request that is waiting for an answer. pendingType holds one of the three
     * SET_*_PERMISSION_REQUEST codes and pendingIndex holds the list position; both are -1 when
     * nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Shows an OK/Cancel dialog. The same listener handles both buttons, so callers switch on the
     * button id. The cancel listener handles the dialog being dismissed without a button press.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Shows exactly one of the play and pause buttons. A playing flag counts only when the service
     * plays this activity's playlist, so playback of another playlist leaves the play button
     * visible here.
     */
    private void updatePlayPause(boolean playing) {
        if (playing) {
            playing = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a service whose playlist is equivalent (isSameAs) to the shown one.
     * AudioServiceReceiver, the seek bar and the prev/next buttons are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Runs its checks in order: external storage mounted, a playlist present, a valid index with
     * an item, the item not a live stream, and for a ringtone a device with telephony. Each
     * failure shows a toast naming the reason. On success the item, folder and type are handed to
     * SetRingtoneService, which does the saving. An invalid index leaves item null and gives the
     * could-not-get-item toast.
     */
    private void saveToMedia(int position, int type) {
        AudioItem item = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Kick off the SetRingtoneService to queue up the saveToMedia job
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String statusText;

    /**
     * A null TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE returns
     * false, which hides the ringtone entry and blocks ringtone saves.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API level 23 (M), writing system settings needs no runtime grant, so this returns
     * true. From API 23 on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Stores the pending pair and, on OK, opens the system write-settings screen for this package
     * through startActivityForResult. onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST then
     * continues into the storage check. Cancel or dismissal clears the pair.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.pelvario.lagudandoa.katolikofflinemp3"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE :
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three known types.
     */
    private String typeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Background pass that lines up cache entries with the playlist and the playback state. It
     * reports whether any entry changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * The owning activity. doInBackground reads every field through it, so it has to be set
         * before execute.
         */
        Audio347952 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean itemChanged = false;

            // Both the playlist and the cache service are required; if either is null, nothing is
            // checked and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The network state is read once per pass, so a change during the loop is not seen
                // until the next run.
                boolean wifi = NetworkState.isWifi();
                boolean online = NetworkState.canDownload();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays a different playlist, currentItem is
                    // AudioItem.empty(), and the samePlaylist check below skips the status update
                    // for every item.
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on each iteration, so onStop's cancel(true) ends the
                    // loop between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matched = item.matches(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry counts as cached only on Wi-Fi, with a non-empty
                                // uri whose file exists; otherwise it is marked as not downloaded.
                                // For example, off Wi-Fi every pinned entry is marked as not
                                // downloaded even when its file is present.
                                if (cacheItem.pinned) {
                                    boolean cached = wifi && activity.audioCacheService != null &&
                                        uri != null && uri.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(uri)).exists();
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        itemChanged = true;
                                    }
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries start downloading when the device can download,
                                // but only for cacheable items that are not live. It uses the same
                                // arguments as context action 12, whose fallback intent sends
                                // AUTOPLAY false.
                                if (online && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.stream.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // An entry still marked playing or streaming after its track
                                    // has stopped being the service's current one is reset to
                                    // STOPPED.
                                    if (!samePlaylist || !matched) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }

                            // Only the service's current track in a matching playlist gets its
                            // status set from the live player state. A service that is neither
                            // playing nor paused leaves the status unchanged.
                            if (!samePlaylist || !matched) {
                                continue;
                            }

                            CacheItem.CacheStatus newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                }
                                else {
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            else {
                                continue;
                            }

                            activity.audioCacheService.setStatus(uri, newStatus);
                            itemChanged = true;
                        }
                    }
                }
                else {
                    // Without a service only the pinned check runs, and playing statuses are not
                    // touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cached = wifi && activity.audioCacheService != null &&
                                        uri != null && uri.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(uri)).exists();
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        itemChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(itemChanged);
        }

        @Override
        protected void onPostExecute(Boolean itemChanged) {
            // onStop cancels this task, so a cancelled task leaves the list alone.
            if (!isCancelled()) {
                if (itemChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Saves the scroll position and playback state on every pause, and clears retainingInstance,
     * which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
     * preferences. With a playlist it also stores the name of its playback state and its current
     * index. commit writes synchronously. Nothing is saved while layoutManager is null.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(POSITION_KEY, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(STATE_KEY, playlist.playbackState.name());
                        editor.putInt(TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Undoes what onStart set up. It saves an expandable playlist unless the manager is already
     * saving, cancels the cache sync, and unbinds even when a bind is still pending. Each receiver
     * that exists is unregistered and set to null so onStart registers a new one. The blinker
     * stops with the time left visible, and the refresh indicator is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio347952_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || bindPending) {
            unbindService(serviceConnection);
            audioServiceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Setting trackTitleView to null makes the next updatePlayerControls read the title from
        // the service again, since it calls setTrackTitle only while that reference is null.
        trackTitleView = null;
        seekBar = null;

        endRefresh();
    }

    /**
     * Hands the current playlist to the manager through the static setCurrentPlaylist and starts a
     * SAVE to PLAYLIST_FILENAME. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.Audio347952.PlaylistManager.action.SAVE", null, this, Audio347952_PlaylistManager.class);
        intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio347952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * needRefreshAction decides whether the options menu keeps its refresh item.
     * startProgressWhenReady remembers a refresh that began before the menu existed.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu calls this again once refreshItem is set. For
     * example, onCreate during an expansion sets the flag, and the later menu creation expands the
     * item and clears the flag.
     */
    private void beginRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh view when there is one, and always clears the deferred flag so that a
     * later menu creation does not start it again.
     */
    private void endRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads the repeat mode name from prefs(), with OFF as the default when nothing is stored. A
     * stored name that is not a RepeatMode makes valueOf throw IllegalArgumentException. The
     * fallback chain of playlist, then service, then OFF is reached only when prefs() returns
     * null.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = prefs();
        String repeatModeString;
        if (prefs != null) {
            repeatModeString = prefs.getString(REPEAT_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works the same way as savedRepeatMode, with SEQUENTIAL as the default; the playlist and
     * service fallbacks apply only when prefs() returns null.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = prefs();
        String shuffleModeString;
        if (prefs != null) {
            shuffleModeString = prefs.getString(SHUFFLE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and to the shown playlist, redraws the indicator and stores
     * the name with a synchronous commit. A null or empty message shows no toast: the options menu
     * passes null, and the indicator button passes a message.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the shown playlist and shuffles it when shuffle is turned on. The service's
     * playlist also gets the mode, but is shuffled on its own only when no playlist is shown or
     * when it is not the same queue as the shown one (isSameQueue). Switching to SEQUENTIAL only
     * sets the mode fields.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist audioServicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioServicePlaylist.isSameQueue(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                }
                else {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The named preference file for the repeat and shuffle modes, separate from the
     * activity-private store that holds the scroll position and playback state.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Redraws both indicators from the persisted modes rather than from the playlist fields.
     */
    private void updateIndicators() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        updateShuffleIndicator(shuffleMode);

        Playlist.RepeatMode repeatMode = savedRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * SHUFFLE keeps whatever drawable is showing and tints it with activeColor. SEQUENTIAL, or any
     * other mode, resets the shuffle icon and tints it with inactiveColor. The method returns
     * without change when the layout has no indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        int filterColor;
        if (shuffleIndicator == null) {
            return;
        }
        switch (shuffleMode) {
            case SHUFFLE:
                filterColor = activeColor;
                shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL :
            default:
                filterColor = inactiveColor;
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use activeColor with the repeat and repeat-one icons respectively.
     * OFF, or any other mode, shows the plain repeat icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        int filterColor;
        if (repeatIndicator == null) {
            return;
        }
        switch (repeatMode) {
            case ALL_TRACKS :
                filterColor = activeColor;
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK :
                filterColor = activeColor;
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                filterColor = inactiveColor;
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Creates one Toast on first use and afterwards only changes its text and shows it again. Null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * UNKNOWN_TOOLBAR_COLOR (-1) means activeColor is taken from the text colour of the toolbar
     * theme; if that theme attribute is unset, activeColor keeps its previous value. inactiveColor
     * starts equal to activeColor and is derived from it through the theme when the theme
     * resolves. Playback buttons and texts get activeColor.
     */
    private void applyToolbarColor(int color) {
        if (color == UNKNOWN_TOOLBAR_COLOR) {
            int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.activeColor = ThemeUtils.getToolbarTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            this.activeColor = color;
        }

        this.inactiveColor = activeColor;
        int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the inactive tint here; updateIndicators later gives an enabled
        // shuffle or repeat mode the active tint.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    private int rotation = -1;

    /**
     * Negative indexes are ignored; any other index starts playback of that track.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Keeps the share item as an always-shown toolbar icon when shareMenuEnabled is set, and
     * removes it otherwise. The refresh item is kept only while needRefreshAction is set, and a
     * refresh that began before the menu existed starts now through beginRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                beginRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the radio entries that match the persisted modes. Any
     * shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than ALL_TRACKS
     * and ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        int checkedShuffleModeId;
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                switch (savedShuffleMode()) {
                    case SEQUENTIAL :
                        checkedShuffleModeId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE :
                    default:
                        checkedShuffleModeId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem shuffleModeCheckedItem = shuffleModeMenu.findItem(checkedShuffleModeId);
                if (shuffleModeCheckedItem != null) {
                    shuffleModeCheckedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        int checkedRepeatModeId;
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                switch (savedRepeatMode()) {
                    case ALL_TRACKS:
                        checkedRepeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedRepeatModeId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        checkedRepeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeCheckedItem = repeatModeMenu.findItem(checkedRepeatModeId);
                if (repeatModeCheckedItem != null) {
                    repeatModeCheckedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each context entry carries the list position as its item id and the action as its group id,
     * as onCreateContextMenu adds them. Known groups return true after acting, or after doing
     * nothing when a feature flag is off. Unknown groups and NO_POSITION go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            AudioItem audioItem;
            switch (groupId) {
                case 1 :
                    // Each save action first needs the write-settings grant. Without it,
                    // requestWriteSettings asks for the grant, and onActivityResult later resumes
                    // into ensureStoragePermission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, position);
                        }
                        else {
                            requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                        }
                        else {
                            requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case 3 :
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(SET_ALARM_PERMISSION_REQUEST, position);
                        }
                        else {
                            requestWriteSettings(SET_ALARM_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case 4 :
                    // Share uses the item's describeItem text, with the colour-name text as a
                    // fallback when that text is empty. A null playlist or item is reported with a
                    // toast instead.
                    if (shareEnabled) {

                        Intent share = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorNames.getColorName(this, defaultColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Storing pendingItem and showing the spinner is enough, because onPrepareDialog
                // for that dialog starts the metadata task.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.stream.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Downloads with autoplay. Without a bound cache service, the request goes by
                // intent to AudioCacheService with AUTOPLAY true. Live or non-cacheable items are
                // ignored.
                case 11 :
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Works like group 11, but without autoplay in either path.
                case 12 :
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.stream.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling works only through the bound cache service.
                case 13 :
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the selected track.
                case 14 :
                    // fall through
                case 15 :
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16 :
                    // Pause and stop act only when the service is playing this playlist and the
                    // track is the current one.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // As in playTrack, queueIndex is reset and auto-play is switched off
                        // before the pause command goes to the service.
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pausePlayback = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pausePlayback);
                    }
                    break;
                case 17 :
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopPlayback = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopPlayback);
                    }
                    break;
                case 18 :
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Resetting the cached progress to 0 needs only the cache service. Seeking back to
                        // the start also needs the service to be playing this playlist.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        // The list is redrawn only after a progress reset has actually happened.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the bound cache service, or by a DELETE intent when that service
                // is not bound.
                case 19 :
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the menu only for a valid position. Each entry uses its action number as group id and
     * the position as item id, and onContextItemSelected reads both back. The track-info entry
     * needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter to confirm the row exists.
     * Only with both an item and a service is the playlist handed over and a play command with
     * TRACK_INDEX sent. When the service is not bound, the same intent is used to bind, and the
     * controls update once onServiceConnected runs; when it is bound, they update at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view reference makes updatePlayerControls read the new title from the
            // service.
            trackTitleView = null;
            if (!audioServiceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Keeps the text in statusText, which is saved across recreation and compared with no_track by
     * the Stopped handlers. The text is then written to the title view when the layout has one.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up once and caches it, as setTotalTime does. onStop does not clear these
     * references, whereas it does clear trackTitleView.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private boolean retainingInstance;

    /**
     * Set true when the framework retains state across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handled items return true directly. Unhandled items, including both shuffle entries whose
     * handled flag stays false, go to the superclass, and false is returned only if the superclass
     * also declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen always reports that there is no current track.
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, so that refreshPlaylistView can return the
            // rebuilt list to it.
            case R.id.refresh :
                savePosition();
                startPlaylistExpand();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries do nothing without a playlist; the item then passes to the
            // superclass.
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The share text prefers the service's current title, unless it is the no_track text,
            // followed by the item's URL. Failing that, it uses the shown playlist's current item
            // through describeItem, and then the colour-name fallback. For example, title Song
            // with a URL gives the listening_to text for Song, a space and the URL.
            case R.id.share:
                handled = true;
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Get the currently playing track
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorNames.getColorName(this, defaultColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off :
                handled = false;
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on :
                handled = false;
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop :
                handled = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }

        if (handled) {
            return true;
        }
        else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks the seek bar up again on each call and enables it only while the service plays this
     * playlist. With a track, it sets the bar maximum to the duration, shows position and total
     * (-1 shows as 0:00), starts the one-second seekUpdater while playing and fills in the title
     * if trackTitleView is null. Otherwise the bar is disabled and the buttons are left as they
     * are.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the service, and only while it plays this playlist; the
                // time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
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

                updatePlayPause(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                // Play always hands the shown playlist to the service and starts at its current
                // index, or at 0 without a playlist. Unlike playTrack it does not bind, so it acts
                // only with a service reference.
                case R.id.play :
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause :
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop :
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Prev and next drive the service only when it plays this playlist. Otherwise they
                // only move the shown playlist's cursor and redraw the list, without starting
                // playback.
                case R.id.prev :
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next :
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The toggle is based on the persisted mode, not on the playlist field.
                case R.id.indicator_shuffle :
                    if (savedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                case R.id.indicator_repeat :
                    Playlist.RepeatMode repeatMode = savedRepeatMode();
                    switch (repeatMode) {
                        case OFF :
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK :
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * True for non-null text that differs from lastBadHtml. onPrepareDialog uses it for live
     * streams: a uri equal to the last recorded error text gets an empty result at once instead of
     * a remote fetch.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the task and the pending item at once, then posts the dialog work to the handler. A
     * result that is neither null nor DownloadResult.empty() (compared by reference) adds the
     * now-playing line and listener figures. For title Song and now-playing Live, the title
     * becomes Song, two line separators, then Live. Artist, album and year are cleared.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);

                    String shoutcastText;
                    if (result != null && result != DownloadResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = result.getNowPlaying().length() > 0 ?
                            item.title + sep + sep + result.getNowPlaying() : item.title;
                        shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll resets to the top for new info; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Marks that no swatch colour is known; applyToolbarColor then takes its colours from the
     * toolbar theme.
     */
    private static final int UNKNOWN_TOOLBAR_COLOR = -1;

    /**
     * A known colour paints the music-controls background and is kept in toolbarColor. The
     * controls are then re-tinted from the defaultColor argument, which may itself be this marker.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int defaultColor) {
        if (color != UNKNOWN_TOOLBAR_COLOR) {
            toolbarColor = color;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(defaultColor);
    }

    /**
     * Writes every key that onCreate reads back. GettingTrackInfo is stored only while a fetch is
     * pending, so its absence tells onCreate that none was running. The scroll offset is read from
     * the dialog only while it is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata task and drops the pending item and the service reference,
     * which onServiceDisconnected leaves in place.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Binds the service with a START intent unless it is already bound or binding. Each receiver
     * is registered only after onStop has cleared it, which keeps every registration paired with
     * an unregistration. updatePlayerControls runs last; with no service yet, it only disables the
     * seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);
        if (!audioServiceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for playback state, position, track and error broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Register receiver for RINGTONE_SET and ERROR
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Register receiver for PlaylistManager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.pelvario.lagudandoa.katolikofflinemp3.Audio347952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347952.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updatePlayerControls();
    }

    /**
     * On return from the write-settings screen, if the grant now holds and a request is pending,
     * the flow continues into the storage-permission check with the same type and position.
     * Otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST :
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        ensureStoragePermission(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For the three save codes, a granted first result saves pendingIndex with the matching
     * RingtoneManager type. An empty result array saves nothing. The pending pair is cleared
     * afterwards for every request code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST :
                if (grantResults.length > 0) {
                    granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (granted) {
                        saveToMedia(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case SET_NOTIFICATION_PERMISSION_REQUEST :
                if (grantResults.length > 0) {
                    granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (granted) {
                        saveToMedia(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case SET_ALARM_PERMISSION_REQUEST :
                if (grantResults.length > 0) {
                    granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (granted) {
                        saveToMedia(pendingIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * When true, the next service connection or playlist refresh starts track 0; onCreate resets
     * it to false.
     */
    private boolean pendingRefresh;

    /**
     * Runs before each showing of a managed dialog. For the info dialog, it copies the stored
     * fields into the view and hides the heading, line and text of each empty section. For the
     * spinner, it launches the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO :
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty title falls back to the track_has_no_title string.
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // Restoring the saved scroll is posted so that it runs after the
                                // current layout pass. It happens only when a description is
                                // shown.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO_PROGRESS :
                // There are three fetch paths. A live stream goes to RemoteMetadataTask unless its
                // uri equals the last error text; a local asset goes to AssetMetadataTask;
                // anything else goes to ShoutcastMetadataTask. Every completion lands in
                // showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.stream.isLive()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingItem = item;
                            RemoteMetadataTask.RemoteMetadataTaskCompletionListener listener = new RemoteMetadataTask.RemoteMetadataTaskCompletionListener() {
                                @Override
                                public void onTaskComplete(DownloadResult downloadResult) {
                                    showTrackInfo(item, downloadResult);
                                }
                            };
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        ShoutcastMetadataTask.ShoutcastMetadataTaskCompletionListener listener = new ShoutcastMetadataTask.ShoutcastMetadataTaskCompletionListener() {
                            @Override
                            public void onTaskComplete(DownloadResult downloadResult) {
                                showTrackInfo(item, downloadResult);
                            }
                        };
                        if (item.isLocal()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is added as a prefix, so uri a.mp3
                                // in folder music opens music/a.mp3 from the assets.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                            }
                            catch (IOException ioe) {
                                // When the asset cannot be opened, the fetch is dropped and the
                                // spinner is removed through the handler, without any info dialog.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // With no pending item to fetch, the spinner is removed through the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * LOADED and EXPANDED install the manager's playlist, NOT_LOADED falls back to a new
     * expansion, and ERROR stops the refresh indicator only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist currentPlaylist;
            if ("com.pelvario.lagudandoa.katolikofflinemp3.Audio347952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restoreService has to be computed before playlist is replaced, since it compares
                // the service's playlist with the old one. A service with no playlist, or one
                // holding the old playlist, is then given the new one.
                boolean restoreService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = savedRepeatMode();
                Playlist.ShuffleMode shuffleMode = savedShuffleMode();
                currentPlaylist = Audio347952_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The persisted modes override whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    // After a load, the resulting playlist, with the modes and synced state
                    // applied, is saved back through the manager.
                    savePlaylistState();
                    if (restoreService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.pelvario.lagudandoa.katolikofflinemp3.Audio347952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, the playlist is rebuilt by expansion, which also starts the
                // refresh indicator.
                startPlaylistExpand();
            }
            else if ("com.pelvario.lagudandoa.katolikofflinemp3.Audio347952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restoreService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = savedRepeatMode();
                Playlist.ShuffleMode shuffleMode = savedShuffleMode();
                currentPlaylist = Audio347952_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    if (restoreService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The refresh indicator stops even when the manager returned no playlist.
                endRefresh();
            }
            else if (!"com.pelvario.lagudandoa.katolikofflinemp3.Audio347952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvario.lagudandoa.katolikofflinemp3.Audio347952.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This branch runs only for ERROR; PLAYLIST_SAVED matches no branch. valueOf
                // throws when the status name is not a PlaylistStatus.
                String status = intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        case ERROR_LOADING :
                        case ERROR_SAVING :
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Lines up newPlaylist with the service before handing it over. If the service's playlist
     * neither matches the shown one nor is equivalent to the new one, the method returns without
     * touching the service. Otherwise the current index is the service's own index when that still
     * points at its current item, or else a lookup of the current item in newPlaylist, first as an
     * item and then by uri. A valid result is applied.
     */
    private void syncPlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist already matches, only the playback state is copied
                // before setPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        // Keep the playlist state in sync with the service state
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls only while the service plays this
     * activity's playlist. Broadcasts about any other playlist are dropped entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.STATE");
                intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.PLAYER_TYPE", 0);
                // A null or unknown STATE extra makes valueOf throw. After each state the list is
                // redrawn so its rows reflect the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the bar and the time to zero
                    // before any position is known.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPause(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing runs a full control update, which also restarts the one-second seek
                    // poll.
                    case Playing :
                        updatePlayerControls();
                        updatePlayPause(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused :
                        updatePlayPause(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the bar and the time, and replaces a real title with an empty
                    // string, but leaves the no_track text in place.
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows no_track. While the service is stopped, a
                // non-empty text is blanked unless no_track is already showing, which matches the
                // Stopped handler.
                String trackTitle = intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * For expandable playlists, acts on the manager's last outcome. After an expansion the
     * playlist is expanded again, and after a save it is reloaded with the 24-hour maximum age.
     * Any other status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio347952_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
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

    private int toolbarColor;

        /**
         * Carries the activity and the item for the remote metadata callbacks. A result opens the
         * info dialog through showTrackInfo, and an error may record its message in lastBadHtml.
         */
        static final class MetadataDownloadListener implements RemoteMetadataTask.DownloadListener {
            
            MetadataDownloadListener(Audio347952 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            @Override
            public final void onResult(DownloadResult result) {
                activity.showTrackInfo(item, result);
            }

            @Override
            public final void onError(String message, int code) {
                // Only codes -3 and -1 keep message in lastBadHtml; any other code leaves the
                // earlier lastBadHtml unchanged.
                if (code == -3 || code == -1) {
                    activity.lastBadHtml = message;
                }
            }

            final AudioItem item;
            final Audio347952 activity;
        }

        /**
         * Fills the info fields from a TrackInfo, or blanks artist, album and year when it is
         * null, then shows the info dialog. Unlike showTrackInfo, it does this on the calling
         * thread without posting to the handler.
         */
        static final class TrackInfoResultListener implements TrackInfoListener {
            
            TrackInfoResultListener(Audio347952 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            @Override
            public final void onTrackInfo(final TrackInfo trackInfo) {
                // DIALOG_GET_TRACK_INFO_PROGRESS is removed, not just dismissed, so showing it again
                // builds a fresh instance.
                activity.removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                activity.trackInfoTask = null; activity.pendingItem = null;
                activity.trackInfoTitle = item.title;
                if (trackInfo != null) {
                    activity.trackInfoArtist = trackInfo.artist;
                    activity.trackInfoAlbum = trackInfo.album;
                    activity.trackInfoYear = trackInfo.year;
                } else {
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                }
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.updatePlayerControls();
                activity.showDialog(DIALOG_TRACK_INFO);
            }

            final AudioItem item;
            final Audio347952 activity;
        }

        /**
         * Fallback that opens DIALOG_TRACK_INFO with only the item's title and description,
         * leaving artist, album, year and Shoutcast empty.
         */
        static final class ItemInfoRunnable
            implements Runnable {

            @Override
            public final void run() {
                // DIALOG_GET_TRACK_INFO_PROGRESS is removed rather than dismissed so its next display
                // starts from a new instance.
                activity.removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                activity.trackInfoTask = null; activity.pendingItem = null;
                activity.updatePlayerControls();
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(DIALOG_TRACK_INFO);
            }

            ItemInfoRunnable(Audio347952 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            final AudioItem item;
            final Audio347952 activity;
        }

        /**
         * Failure path: drops DIALOG_GET_TRACK_INFO_PROGRESS and shows a toast instead of the
         * track-info dialog.
         */
        static final class TrackInfoFailedRunnable
            implements Runnable {

            @Override
            public final void run() {
                activity.removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }

            TrackInfoFailedRunnable(Audio347952 activity) {
                this.activity = activity;
            }

            final Audio347952 activity;
        }
}
