/*
 * Runs every test twice through the parameterized runner, once for each screen name, and loads the
 * activity class from that name by reflection. Each test binds a real AudioService that
 * Robolectric set up, where ShadowMediaPlayer reports 3 s for every track. After each user action
 * the test calls settle, which drains the main looper and hands every started service intent to
 * its service until none is left. The action suffixes that settle returns let tests check which
 * services a screen started, and in what order.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Audio347951 and Audio347952 screens, built by Robolectric and used as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio347951And347952Test {
    /**
     * Each row becomes the constructor's single argument, and the name pattern tags each run with
     * its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio347951"}, {"Audio347952"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public Audio347951And347952Test(String screen) {
        this.screen = screen;
    }

    @Before
    public void bindTheAudioService() {
        // Every source reports a 3000 ms duration and no preparation delay, which is why the total
        // time reads 0:03 in the playback test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        service = Robolectric.setupService(AudioService.class);
        // The bind returns this instance's binder, so the screen and the test work on the same
        // AudioService object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    /** Opens the screen and lets the services it starts do their work; gives their actions. */
    private List<String> open() throws Exception {
        // The class name is this test's package plus the parameter, so a screen is found only if
        // it sits in the same package; setup() takes the activity through to resumed and visible.
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup();
        activity = controller.get();
        return settle();
    }

    /** Runs the main looper and hands each started service its intent, as the system would; gives their actions. */
    @SuppressWarnings("unchecked")
    private List<String> settle() throws Exception {
        List<String> started = new ArrayList<>();
        // The loop idles before every check because handling one intent can post work that starts
        // more services. It stops only when the queue is empty after an idle.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null)
                return started;
            // The greedy pattern strips everything up to the last dot, so an action like
            // a.b.EXPAND gives EXPAND; a null action is recorded as "null".
            started.add(String.valueOf(intent.getAction()).replaceAll(".*\\.", ""));
            Class<?> target = Class.forName(intent.getComponent().getClassName());
            // AudioService intents go to the shared bound instance. An IntentService subclass is
            // built fresh and handles the intent at once. An intent for any other service is
            // recorded but not run.
            if (target == AudioService.class)
                service.onStartCommand(intent, 0, 1);
            else if (IntentService.class.isAssignableFrom(target))
                Robolectric.buildIntentService((Class<IntentService>) target, intent).create().handleIntent();
        }
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * getChildAt indexes the attached child views, not adapter positions, so the tests rely on
     * every track being laid out.
     */
    private String rowTitle(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Both click and menu settle afterwards, so whatever the services change in response is in
     * place before the next assertion.
     */
    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsItsTracksByTitle() throws Exception {
        open();
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < list().getChildCount(); row++)
            titles.add(rowTitle(row));
        // Audio347951 lists three tracks and Audio347952 four, in this order.
        assertEquals(screen.equals("Audio347951") ? "[Tone D, Tone E, Tone F]" : "[Tone C, Tone F, Tone G, Tone A]", titles.toString());
    }

    private int icon(int id) {
        // Gives the resource id the drawable was created from, so tests compare it with R.drawable
        // ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private ColorFilter tint(int id) {
        // Filters are compared between states, never against a fixed colour.
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    private void toastSays(int text) {
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses the row and picks the context menu entry with that text. */
    private void contextMenu(int row, int entry) throws Exception {
        // The long press opens the menu as an AlertDialog list, and settling first makes it the
        // latest dialog.
        list().getChildAt(row).performLongClick();
        settle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entries are matched by their text against the string resource; if none matches, nothing
        // is clicked.
        for (int i = 0; i < entries.getCount(); i++)
            if (entries.getAdapter().getItem(i).toString().equals(activity.getString(entry)))
                entries.performItemClick(null, i, i);
        settle();
    }

    /** Puts in the screen's place a playlist of one track: a file that is missing, or a live stream. */
    private void onlyTrack(String file, String type) throws Exception {
        // Reflection replaces the screen's private playlist field. The second and third arrays,
        // "Gone" and "Away", are what Audio347951's track info later shows as title and
        // description.
        Field playlist = activity.getClass().getDeclaredField("playlist");
        playlist.setAccessible(true);
        playlist.set(activity, new Playlist.PlaylistExpander(app).expand(new String[]{file}, new String[]{"Gone"}, new String[]{"Away"}, new String[]{type}).build());
    }

    private String shared() {
        // Consumes the next started activity, so each share has to be read once and in order.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsWhatIsPlayingOrThePressedTrack() throws Exception {
        open();
        // Tapping row 1 starts playback there, so the toolbar share names row 1.
        list().getChildAt(1).performClick();
        settle();
        menu(R.id.share);
        assertEquals("Listening to " + rowTitle(1), shared());
        // The context-menu share names the pressed row 2 even though row 1 is still playing.
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to " + rowTitle(2), shared());
    }

    @Test
    public void trackInfoShowsTheTitleAndDescription() throws Exception {
        // AsyncTasks run inline, so the track info dialog is filled by the time contextMenu
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(rowTitle(1), text(dialog, R.id.title_text));
        // The expected description is entry 1 of the array named after the screen plus
        // _track_descriptions, which matches the pressed row.
        assertEquals(activity.getResources().getStringArray(activity.getResources().getIdentifier(screen + "_track_descriptions", "array", activity.getPackageName()))[1],
                text(dialog, R.id.description_text));

        // Turned while the info loads: the system restores the progress dialog (id 3) before an expanding playlist has come back.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, R.string.audio_context_menu_track_info);
        // The managed-dialog state is built by hand, the way Activity stores it. Ids go under
        // android:savedDialogIds and each dialog's own state goes under android:dialog_ plus its
        // id. A new instance is then set up from that bundle.
        Bundle state = new Bundle(), dialogs = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        controller = Robolectric.buildActivity(activity.getClass()).setup(state);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A file that cannot be opened: Audio347951 still shows what it knows, Audio347952 only closes the progress dialog.
        controller.pause().stop().destroy();
        open();
        onlyTrack("audio/missing.wav", "asset");
        contextMenu(0, R.string.audio_context_menu_track_info);
        dialog = ShadowDialog.getLatestDialog();
        // findViewById on a dialog that lacks the view gives null, and that is how the bare
        // progress dialog is told apart.
        if (screen.equals("Audio347951"))
            assertEquals("Gone Away", text(dialog, R.id.title_text) + " " + text(dialog, R.id.description_text));
        else
            assertNull(dialog.findViewById(R.id.title_text));
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationOrAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Row i becomes sound type i: ringtone, notification, then alarm. The TITLE column of the
        // row that the stored default URI points to must equal that row's title.
        for (int i = 0; i < 3; i++) {
            contextMenu(i, entries[i]);
            try (Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]), new String[]{MediaStore.MediaColumns.TITLE}, null, null, null)) {
                assertTrue(sound.moveToFirst());
                assertEquals(rowTitle(i), sound.getString(0));
            }
        }

        // Without the write-settings permission the user is sent to the system's settings first.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED denies WRITE_SETTINGS to this app's uid, so the pick first brings up a
        // dialog whose positive button opens the system's settings screen for this package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(2, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + app.getPackageName(), settings.getAction() + " " + settings.getData());
        // Permission is granted before the result arrives, so handling the result sets row 2 as
        // the notification sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        settle();
        try (Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION), new String[]{MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(sound.moveToFirst());
            assertEquals(rowTitle(2), sound.getString(0));
        }

        // A live stream cannot become a sound, and the toast names the sound type that was asked
        // for.
        onlyTrack("http://127.0.0.1:1/live", "live");
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio347952ExpandsAndSavesItsListFirstThenLoadsItAndRefreshes() throws Exception {
        if (!screen.equals("Audio347952")) {
            // Arrays with no list entry: the screen plays them as they are, nothing expands.
            assertFalse(open().contains("EXPAND"));
            return;
        }
        // The first open starts LOAD, START and EXPAND in that order, and the expanded list is
        // written to a file named after the screen.
        assertEquals("[LOAD, START, EXPAND]", open().toString());
        assertTrue(app.getFileStreamPath("Audio347952_playlist.json").exists());
        assertEquals(4, list().getChildCount());

        controller.pause().stop().destroy();
        // Destroying the screen starts SAVE.
        assertEquals("[SAVE]", settle().toString());
        assertEquals("[LOAD, START, SAVE]", open().toString());
        assertEquals("Tone A", rowTitle(3));

        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // No settle yet, so the refresh item still shows its ProgressBar action view while the
        // EXPAND intent waits. Settling runs EXPAND and collapses the item again.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded() && refresh.getActionView() instanceof ProgressBar);
        assertEquals("[EXPAND]", settle().toString());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list().getChildCount());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeShowItAndKeepIt() throws Exception {
        open();
        // The off and on filters are captured and compared with each other, not with fixed
        // colours.
        ColorFilter off = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        toastSays(R.string.audio_shuffle_is_on);
        ColorFilter on = tint(R.id.indicator_shuffle);
        assertNotEquals(off, on);
        menu(R.id.shuffle_mode_off);
        assertEquals(off, tint(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_on);
        assertEquals(on, tint(R.id.indicator_shuffle));

        // Each tap on repeat moves to the next mode, from one track to all tracks, each with its
        // toast and icon.
        click(R.id.indicator_repeat);
        toastSays(R.string.repeating_current_song);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        toastSays(R.string.repeating_all_songs);
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        menu(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));

        // A reopened screen must show both modes again, and the next tap hands them to the
        // service's playlist.
        controller.pause().stop().destroy();
        open();
        assertEquals(on, tint(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        list().getChildAt(0).performClick();
        settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDoWhatTheySay() throws Exception {
        open();
        list().getChildAt(1).performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(rowTitle(1), text(R.id.track_title));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        assertEquals("0:03", text(R.id.time_total));
        // Advancing the looper 1.1 s moves ShadowMediaPlayer's position past 1000 ms, so the clock
        // reads 0:01 and the seek bar is at least 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.next);
        assertEquals(rowTitle(2), text(R.id.track_title));
        // next took playback from row 1 to row 2, so two prevs lead back to row 0.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(rowTitle(0), text(R.id.track_title));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
    }
}
