/*
 * Takes a screen class from each subclass and runs five shared tests against it. Every test binds
 * the AudioService built in @Before and opens the activity. After each click, menu action or
 * context-menu pick it calls deliver, which passes started intents to SetRingtoneService or the
 * bound service and then idles the main looper. Expected titles and the toolbar title come from
 * resources named after the screen class, for example Audio347949_track_titles, so one test body
 * fits every screen.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Opens an audio screen as the launcher does, bound to a real AudioService (ShadowMediaPlayer plays
 * every track for 3 s), and uses it as a user would. The services get the intents the screen starts.
 * Audio347949Test and Audio348107Test run these jobs, each with its own track info.
 */
public abstract class AudioScreenCase {
    final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends Activity> screen;
    private final String[] titles;
    AudioService service;
    Activity activity;

    AudioScreenCase(Class<? extends Activity> screen) {
        this.screen = screen;
        // Resolved in the constructor, before any test runs; if no array has that name,
        // getIdentifier gives 0 and getStringArray throws.
        titles = app.getResources().getStringArray(resource("_track_titles", "array"));
    }

    private int resource(String suffix, String type) {
        return app.getResources().getIdentifier(screen.getSimpleName() + suffix, type, app.getPackageName());
    }

    @Before
    public void bindTheAudioService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // AsyncTask work runs on the calling thread, so track info tasks finish within the same
        // action.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.setupService(AudioService.class);
        // Binding to AudioService returns this instance's binder, so the screen controls the same
        // service the assertions read.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    void open() {
        // Every call builds a new activity; an earlier one is left as it was.
        activity = Robolectric.buildActivity(screen).setup().get();
        idle();
    }

    /** Opens the screen while the service plays a list of the screen's own (same storage key). */
    void openWithServiceTracks(String[] files, String[] types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The key joins the screen name with the part after its first five characters, so
        // Audio347949 gives Audio347949/playlist_821519_633959_347949. Matching the screen's key
        // lets the screen take the service's list as its own.
        expander.storageKey = screen.getSimpleName() + "/playlist_821519_633959_" + screen.getSimpleName().substring(5);
        // The file names double as titles and descriptions, which is why the sound titles later
        // read audio/tone1.wav.
        service.setPlaylist(expander.expand(files, files, files, types).build());
        open();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the started intents to the services, as the system does. */
    void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // SetRingtoneService gets a fresh instance that handles the intent at once; every
            // other intent, whatever its target, goes to the bound AudioService.
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            else
                service.onStartCommand(intent, 0, 1);
        }
        idle();
    }

    RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        deliver();
    }

    Menu menu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    void menuItem(int id) {
        menu().performIdentifierAction(id, 0);
        deliver();
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    void contextMenu(int row, int title) {
        recycler().getChildAt(row).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        // The dialog list holds the MenuItems themselves, and the entry whose title matches is
        // clicked through the shadow.
        for (int i = 0; i < entries.getCount(); i++)
            if (((MenuItem) entries.getItem(i)).getTitle().toString().equals(activity.getString(title)))
                shadowOf(menu).clickOnItem(i);
        deliver();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies WRITE_SETTINGS for this app's uid, and MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String defaultSoundTitle(int type) {
        // Reads the TITLE column of the row that the stored default URI points to; the result of
        // moveToFirst is not checked.
        try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            row.moveToFirst();
            return row.getString(0);
        }
    }

    @Test
    public void listsItsTracksByTitle() {
        open();
        // The child count must equal the title count, so every track has to be laid out.
        assertEquals(titles.length, recycler().getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) recycler().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        assertEquals(activity.getString(resource("_activity_title", "string")), ((Toolbar) view(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDoWhatTheySay() {
        open();
        recycler().getChildAt(1).performClick();
        deliver();
        assertEquals(titles[1], text(R.id.track_title));
        // ShadowMediaPlayer's 3000 ms shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // The playing row is marked as activated.
        assertTrue(recycler().getChildAt(1).isActivated());
        // Advancing 1000 ms moves the position to 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 1000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals(titles[2], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[1], text(R.id.track_title));
        menuItem(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping clears the title and resets the clock to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndAreKept() {
        open();
        ImageButton shuffle = (ImageButton) view(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) view(R.id.indicator_repeat);
        ImageButton play = (ImageButton) view(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // With shuffle on, its button takes the play button's filter, and it differs again once
        // shuffle is off.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // Two taps move repeat from off through one track to all tracks.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        menuItem(R.id.shuffle_mode_off);
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        menuItem(R.id.shuffle_mode_on);
        menuItem(R.id.repeat_mode_off);
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());
        menuItem(R.id.repeat_mode_single);

        // A new activity reads the modes back. Shuffle on and repeat single show as the filter,
        // the icon and the checked menu items.
        open();
        assertEquals(((ImageButton) view(R.id.play)).getColorFilter(), ((ImageButton) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheTrackAsText() {
        open();
        recycler().getChildAt(1).performClick();
        deliver();
        menuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("Listening to " + titles[1], shared.getStringExtra(Intent.EXTRA_TEXT));

        // The context-menu share names the pressed row, not the playing one.
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to " + titles[2], shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsTheTrackAsRingtoneNotificationAndAlarmSound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        // Row 0 is an asset and row 1 a live stream that cannot become a sound.
        openWithServiceTracks(new String[] {"audio/tone1.wav", "http://radio.invalid/live"}, new String[] {"asset", "live"});
        contextMenu(0, R.string.audio_context_menu_ringtone);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals("audio/tone1.wav", defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));
        assertEquals("audio/tone1.wav", defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));

        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // Without the write-settings permission, the user is asked, then sent to the system's screen.
        allowWriteSettings(false);
        // With permission denied, the alarm pick shows the confirm dialog instead of setting the
        // sound.
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        allowWriteSettings(true);
        // The permission is back before the result is delivered, so row 0 becomes the alarm sound.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        deliver();
        assertEquals("audio/tone1.wav", defaultSoundTitle(RingtoneManager.TYPE_ALARM));
    }
}
