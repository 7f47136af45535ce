/*
 * Runs an audio player screen: a track list backed by a Playlist, a bar of play, pause, skip,
 * shuffle and repeat controls, and per-row context menu actions for track info, ringtones, sharing
 * and caching. The activity binds to AudioService in onStart and unbinds in onStop; while
 * audioService is null, play, pause and stop do nothing and skip buttons move only the local
 * playlist. Playlists come from Audio347951_PlaylistManager through LOAD, EXPAND and SAVE intents,
 * and its broadcasts reach PlaylistManagerReceiver, which swaps in the new playlist, syncs it with
 * the service and refreshes the list. AudioServiceReceiver turns playback broadcasts into seek
 * bar, time, title and button updates, and progressUpdater reposts itself each second while a
 * track plays. Shuffle and repeat modes live in a named preferences file and are pushed to both
 * the activity's and the service's playlists.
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

/** Audio player activity with a track playlist. */
public class Audio347951 extends AndromoActivity implements View.OnClickListener, TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener
{
   private static boolean enabled = true;

   /**
    * Static, so all instances share one checker; isParentReachable asks it, with the "material"
    * key, whether a parent screen can be reached from here.
    */
   private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

   /**
    * Request code for the system write-settings screen. onActivityResult matches on it to resume
    * the ringtone flow, so it must stay distinct from the context menu group ids 1 to 3, which are
    * reused as storage permission request codes.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   /**
    * Ids of the two managed dialogs built in onCreateDialog. Preparing DIALOG_GETTING_TRACK_INFO
    * in onPrepareDialog is what starts the metadata fetch, and every fetch path ends by removing
    * it and showing DIALOG_TRACK_INFO.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Delay between progressUpdater runs; the runnable reposts itself at this interval only while
    * the service still reports that it is playing.
    */
   private static final int PROGRESS_UPDATE_INTERVAL = 1000; // milliseconds

   /**
    * Maximum age sent with LOAD on a normal start and from onRestart; onCreate sends 0 instead
    * while a track info dialog is being restored.
    */
   private static final long STALE_INTERVAL_MILLISECS = 86400000L; // one day

   /**
    * Context menu entries carry their action in the group id and the list row in the item id.
    * Groups 1, 2 and 3 also serve as request codes for the storage permission, which is how
    * onRequestPermissionsResult knows which RingtoneManager type was asked for.
    */
   private static final int CONTEXT_MENU_RINGTONE = 1;
   private static final int CONTEXT_MENU_NOTIFICATION = 2;
   private static final int CONTEXT_MENU_ALARM = 3;
   private static final int CONTEXT_MENU_SHARE = 4;
   private static final int CONTEXT_MENU_TRACK_INFO = 6;
   private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
   private static final int CONTEXT_MENU_CACHE_ONLY = 12;
   private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
   private static final int CONTEXT_MENU_PLAY = 14;
   private static final int CONTEXT_MENU_JUMP_TO = 15;
   private static final int CONTEXT_MENU_PAUSE = 16;
   private static final int CONTEXT_MENU_STOP = 17;
   private static final int CONTEXT_MENU_REPLAY = 18;
   private static final int CONTEXT_MENU_DELETE_PERMANENT_FILE = 19;

   /**
    * Index picked by ColorNames.randomIndex in onCreate while still -1; the fallback share text
    * names the color at this index.
    */
   int themeColor = -1; // loaded on first use

   /**
    * Context menu group and row waiting on a permission grant; -1 in both means nothing is
    * pending. Each cancel, deny or finish path of the permission flow resets both to -1.
    */
   private int pendingGroup = -1;
   private int pendingItemId = -1;
   /**
    * Refreshed from PodcastPreferences.getStreamType on every onStart.
    */
   private StreamType streamType = StreamType.STREAM;
   /**
    * Created lazily by showToast on first use and then reused with new text.
    */
   private Toast toast = null; // used for all toasts in this activity so they don't stack up
   /**
    * Background color of the playback controls, set from the swatch in onToolbarSwatchReady.
    */
   private int toolbarColor;
   /**
    * accentColor tints the play, pause and skip buttons and the title and time labels;
    * controlColor tints the shuffle and repeat indicators in their inactive state.
    * applyThemeColors recomputes both.
    */
   private int accentColor = -536870913;
   private int controlColor = -536870913;

   /**
    * View references looked up on demand with findViewById. The play and pause buttons are
    * resolved in onCreate; the rest are filled by the setters that use them.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * A null titleView also tells updateSeekBar to fetch the title from the service again;
    * playTrackAt and onStop null it for that reason.
    */
   private TextView titleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar seekBar;

   /**
    * serviceBound is set by onServiceConnected; bindRequested is set before each bindService so
    * onStart does not bind a second time. onStop unbinds when either flag is set and then clears
    * both.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Set from the binder in onServiceConnected and nulled only in onDestroy, so it still refers to
    * the service after onStop has unbound.
    */
   private AudioService audioService;
   /**
    * Binding callback for AudioService: on connect it stores the service, refreshes the controls
    * and reconciles the service's playlist with the activity's.
    */
   private ServiceConnection playbackConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder exposes the service through its service field; get() yields the instance,
         // cast to AudioService.
         audioService = (AudioService)((ServiceBinder)service).service.get();
         serviceBound = true;

         // The seek bar, time labels, title and play buttons can only be filled once the service
         // can be queried.
         updateSeekBar();

         // Reconnecting to a paused service restarts the blinking of the elapsed time so the
         // paused state shows.
         if (audioService.getState() == AudioService.PlaybackState.Paused)
            startBlinking(Audio347951.this);

         if (playlist != null && audioService != null)
         {
            // The audio service may already hold a playlist, e.g. after a configuration change.
            Playlist servicePlaylist = audioService.getPlaylist();

            // An empty service takes the activity's playlist with queue index 0 and auto-play off.
            // A service already holding the same tracks keeps its own playlist object, which the
            // activity and the adapter adopt so they see the service's current index and state. A
            // service holding different tracks is left alone.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.queueIndex = 0;
               audioService.setAutoPlay(false);
            }
            else
               if (playlist.isSameAs(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.queueIndex = 0;
                  audioService.setAutoPlay(false);

                  TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }

            // refreshPending asks for track 0 to be played once the service is connected; it is
            // cleared right after.
            if (refreshPending)
            {
               playTrackAt(0);
               refreshPending = false;
            }
         }

         // Icons follow the modes saved in preferences, not the modes of the service's playlist.
         refreshModeIcons(Audio347951.this);
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the bound flag is cleared; audioService keeps its reference.
         serviceBound = false;
      }
   };

   /**
    * Last text given to setTrackTitle. It is saved with the instance state, and comparing it with
    * the no_track string decides whether a stopped state blanks the title.
    */
   private String statusText;

   // Updates the seekbar and elapsed time while a track is playing.
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // Both the service and the seek bar must exist; after onStop nulls seekBar, a pending run
         // does nothing and does not repost.
         if (audioService != null)
            if (seekBar != null)
            {
               int position = audioService.getPosition();

               // getPosition returns -1 when the service is stopped; the bar then receives -1,
               // which a SeekBar clamps to its minimum, and the label reads "0:00". The runnable
               // reposts only while the service plays, so pause or stop ends the loop and
               // updateSeekBar starts it again.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else // audio service returned -1 because it's stopped
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               // Test again after updating the views in case the track just stopped.
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL // milliseconds
               );
            }
      }
   };

   /**
    * Each receiver is created and registered in onStart only while its field is null, and
    * unregistered and nulled in onStop, so registration lasts from start to stop.
    */
   private AudioServiceReceiver audioReceiver;

   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Binding callback for AudioCacheService; on connect it records the service and loads the cache
    * file named for this activity.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
         cacheBound = true;
         // The file name ties the cache contents to this activity, matching the other Audio347951
         // file names used for the playlist.
         cacheService.loadCache("Audio347951_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // Disconnection also drops metadataLoader; cacheService keeps its reference.
         metadataLoader = null;
      }
   };

   /**
    * cacheBound mirrors the connection state; cacheService is used directly by the context menu
    * actions and CacheSyncTask whenever it is non-null.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   /**
    * Cancelled with thread interruption and nulled in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   private MetadataLoader metadataLoader;

   // Blinking support
   private boolean blinkVisible = false;

   /**
    * Blinker invokes this runnable; each run applies blinkVisible to the elapsed-time label and
    * then flips it, so the label alternates between visible and invisible while blinking is on.
    */
   private Blinker blinker = new Blinker(new Runnable()
   {
      @Override
      public void run()
      {
         // The label may not exist yet; then the toggle does nothing and blinkVisible keeps its
         // value.
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * True only when the service's playlist has the same tracks as the activity's, per
    * Playlist.isSameAs. Play buttons, skips, seeking and AudioServiceReceiver all consult it so
    * that a service playing another playlist does not drive this screen.
    */
   private boolean isPlaybackActive()
   {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Lower-casing the constant "Audio" gives "audio", so this returns "audio_event".
    */
   private static String getAnalyticsEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   // Stops the elapsed time from blinking and leaves it visible.
   private static void stopBlinking(Audio347951 activity)
   {
      // Stopping also forces the label visible, since the blinker may have left it invisible
      // mid-cycle.
      if (activity.blinker != null && activity.currentTimeView != null)
      {
         activity.blinker.stop();
         activity.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Only starts the blinker; the runnable above does the toggling.
    */
   private static void startBlinking(Audio347951 activity)
   {
      if (activity.blinker != null)
         activity.blinker.start();
   }

   /**
    * Zeroes the bar and the elapsed label, looking the bar up first when onStop has cleared the
    * cached reference.
    */
   private void resetProgress()
   {
      if (seekBar == null)
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setCurrentTimeText("0:00");
   }

   /**
    * Before Android M (API 23) there is no runtime grant for writing system settings, so it counts
    * as allowed; from M on Settings.System.canWrite answers.
    */
   private boolean canWriteSettings()
   {
      return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
   }

   private boolean hasPhoneService()
   {
      // PHONE_TYPE_NONE marks a device without a phone radio; the result hides the ringtone
      // context entry and refuses ringtones in setRingtoneFromItem.
      TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // Without a telephony manager, assume a phone is present.
      return phone != null ? (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;
   }

   /**
    * Builds the share text for an item: title, then any of album, artist and year in parentheses
    * separated by commas, then the uri when the item has a URL. For title "T", no album, artist
    * "A", year "Y" and a URL item with uri "U", the fragment is "T (A, Y) U", which the
    * listening_to string then wraps.
    */
   private String getTrackLabel(AudioItem currentItem)
   {
      // Displays a message in the style of:
      // "Listening to <Title> (<Album>, <Artist>, <Year>) <URL>"

      String fragment = "";

      // A null item, or one with neither title nor uri, leaves the fragment empty; listening_to is
      // still formatted with it.
      if (currentItem != null)
      {
         String title = currentItem.title;

         // Details are added only when a non-empty title exists; a title-less item skips straight
         // to the uri fallback.
         if (title != null && title.length() > 0)
         {
            String album = currentItem.album;
            String artist = currentItem.artist;
            String year = currentItem.year;
            boolean albumPresent = (album != null && album.length() > 0);
            boolean artistPresent = (artist != null && artist.length() > 0);
            boolean yearPresent = (year != null && year.length() > 0);

            // With only the year present the result is "T (Y)"; with album and year but no artist
            // it is "T (Album, Y)".
            if (albumPresent || artistPresent || yearPresent)
            {
               title += " (";
               if (albumPresent)
               {
                  title += album;
                  if (artistPresent)
                     title += ", " + artist;
                  if (yearPresent)
                     title += ", " + year;
               }
               else // album not present
                  if (artistPresent)
                  {
                     title += artist;
                     if (yearPresent)
                        title += ", " + year;
                  }
                  else
                     if (yearPresent)
                        title += year;
               title += ")";
            }

            // The title is non-empty at this point, so title and uri are always joined by one
            // space.
            if (currentItem.hasUrl())
               fragment = (title.length() > 0 ? title + " " : title) + currentItem.uri;
            else
               fragment = title;
         }
         else // no title
            if (currentItem.uri != null && currentItem.uri.length() > 0)
               fragment = currentItem.uri;
      }

      // Without a title the raw uri stands in, whether or not it is a URL; an empty uri leaves the
      // fragment empty.
      return getString(R.string.listening_to, fragment);
   }

   /**
    * Records the request, then either sets the sound at once when WRITE_EXTERNAL_STORAGE is
    * granted or asks for it. The menu group (1 to 3) becomes the permission request code so
    * onRequestPermissionsResult can pick the ringtone type, and pendingItemId carries the row
    * across the prompt.
    */
   private void requestRingtonePermission(final int group, final int itemId)
   {
      // Stored first so both the rationale dialog and the permission callback can read them later.
      pendingGroup = group;
      pendingItemId = itemId;

      // When the platform suggests an explanation, a confirm dialog comes first and its OK
      // launches the system prompt; otherwise the prompt is shown directly.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int whichButton)
               {
                  // Cancel and any button other than OK drop the pending request; OK launches the
                  // system prompt with pendingGroup as the request code.
                  switch (whichButton)
                  {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        // Show the system permission request dialog.
                        ActivityCompat.requestPermissions(Audio347951.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
                        break;
                     default:
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingGroup = -1;
                  pendingItemId = -1;
               }
            });
         else // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
      }
      else // permission already granted
      {
         // The group selects the RingtoneManager type; any other group does nothing and only
         // clears the pending state.
         switch (group)
         {
            case CONTEXT_MENU_RINGTONE:
               setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
               break;
            case CONTEXT_MENU_NOTIFICATION:
               setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case CONTEXT_MENU_ALARM:
               setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }

         pendingGroup = -1;
         pendingItemId = -1;
      }
   }

   // UI
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // If the request is canceled, the result arrays are empty.
      switch (requestCode)
      {
         // Request codes 1 to 3 are the ringtone groups from requestRingtonePermission, and
         // pendingItemId names the row. A denied request, or a cancelled one with empty
         // grantResults, does nothing; codes other than the three go to the base class. Pending
         // state is cleared after every outcome.
         case CONTEXT_MENU_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            break;
         case CONTEXT_MENU_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case CONTEXT_MENU_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingGroup = -1;
      pendingItemId = -1;
   }

   // UI
   private void requestWriteSettingsPermission(final int group, final int itemId)
   {
      // Stored before the dialog so the row survives the trip to the system settings screen.
      pendingGroup = group;
      pendingItemId = itemId;

      // The user has to grant the WRITE_SETTINGS permission manually on a system settings screen.
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int whichButton)
         {
            // WRITE_SETTINGS has no runtime prompt, so OK sends the user to the system's
            // manage-write-settings screen and onActivityResult resumes the flow; cancel and any
            // other button drop the request.
            switch (whichButton)
            {
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingGroup = -1;
                  pendingItemId = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
               {
                  // Show the system settings screen so the user can change the permission.
                  Intent writePermissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI opens the settings entry for this app directly instead of a
                  // list of apps.
                  writePermissionsIntent.setData(Uri.parse("package:com.pelvario.lagudandoa.katolikofflinemp3"));
                  startActivityForResult(writePermissionsIntent, REQUEST_WRITE_SETTINGS);
                  break;
               }
               default:
                  pendingGroup = -1;
                  pendingItemId = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingGroup = -1;
            pendingItemId = -1;
         }
      });
   }

   // UI
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // The result code from the settings screen is ignored; canWriteSettings is checked again,
      // because the user may change the toggle and still leave with any result.
      switch (requestCode)
      {
         case REQUEST_WRITE_SETTINGS:
         {
            // With the grant in place the flow continues to the storage permission step, provided
            // both pending values are still set; a refused grant drops the request.
            if (canWriteSettings())
            {
               if (pendingGroup != -1 && pendingItemId != -1)
                  requestRingtonePermission(pendingGroup, pendingItemId);
            }
            else // permission denied
            {
               pendingGroup = -1;
               pendingItemId = -1;
            }
            break;
         }
         default:
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   // UI
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
   {
      // Both buttons share one click listener, which tells them apart by the which-button value;
      // back or a touch outside calls the cancel listener instead.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    * item is not a live stream and, for ringtones only, that the device has a phone; each failure
    * shows a long toast and returns. On success the item, playlist folder and RingtoneManager type
    * go to SetRingtoneService in one intent.
    */
   private void setRingtoneFromItem(int itemIndex, int type)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            // An invalid index gives null instead of an exception and ends in the
            // could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

            if (item != null)
            {
               // Live streams are refused with a message naming the requested sound type, built by
               // getRingtoneTypeName.
               if (item.stream.isLive())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Notification and alarm sounds are still allowed on devices without a phone; only
               // TYPE_RINGTONE is refused there.
               if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // The service runs separately from the activity; its outcome is broadcast with the
               // RINGTONE_SET or ERROR action that SetRingtoneReceiver listens for.
               Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
               ringtoneIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.AUDIO_ITEM", item);
               ringtoneIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               ringtoneIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.RINGTONE_TYPE", type);
               startService(ringtoneIntent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
   }

   /**
    * Maps the three RingtoneManager types to display strings. Any other value throws
    * IllegalArgumentException, so callers must pass one of those three.
    */
   private String getRingtoneTypeName(int type)
   {
      int nameId;

      if (type != RingtoneManager.TYPE_ALARM)
      {
         switch (type)
         {
            case RingtoneManager.TYPE_RINGTONE:
               nameId = R.string.ringtone;
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               nameId = R.string.notification_sound;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: " + type);
         }
      }
      else
         nameId = R.string.alarm_sound;

      return getString(nameId);
   }

   /**
    * Creates the adapter on first use and otherwise gives it the current playlist, then scrolls to
    * the row saved by savePlaybackState (row 0 when none was saved). Without a RecyclerView it
    * does nothing at all, including the pending-play check.
    */
   private void refreshTrackList()
   {
      if (recyclerView == null)
         return;

      // Update the list.
      if (recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio347951));
      else // not first time
      {
         TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      // Restore our saved list index.
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      // The saved row comes from the activity's private preferences written in onPause and before
      // a refresh.
      if (settings != null)
      {
         int index = settings.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }

      // With refreshPending set and the service present, track 0 starts when the service is still
      // preparing or is paused on a different playlist; the flag is cleared in either case.
      if (refreshPending && playlist != null && audioService != null)
      {
         boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
         if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
            playTrackAt(0);
         refreshPending = false;
      }
   }

   /**
    * Looks the label up lazily, so calls made before the layout has the view simply do nothing.
    */
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   /**
    * Same lazy lookup as the elapsed label, for the total duration.
    */
   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(text);
   }

   /**
    * statusText is updated even when no title view exists, so the text is still saved and can be
    * restored in onCreate.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;

      if (titleView == null)
         titleView = (TextView)findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setText(title);
   }

   // Saves the list position and the playlist's playback state.
   private void savePlaybackState()
   {
      // Nothing is saved before the layout manager exists. The first fully visible row is stored,
      // with -1 (no row fully visible) replaced by 0.
      if (layoutManager != null)
      {
         int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (currentIndex == -1)
            currentIndex = 0;

         SharedPreferences settings = getPreferences(MODE_PRIVATE);
         if (settings != null)
         {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", currentIndex);
               // With a playlist, its playback state name and current index are stored too; commit
               // writes synchronously before onPause returns.
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Expands the refresh action view as the progress indicator when the menu item exists;
    * otherwise progressWhenReady is set so onCreateOptionsMenu starts it once the menu is built.
    */
   private void startRefreshAnimation()
   {
      // If the Refresh MenuItem is not yet available then remember to start the progress when the MenuItem is created.
      boolean menuItemAvailable = (refreshMenuItem != null);
      if (menuItemAvailable)
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = !menuItemAvailable;
   }

   /**
    * Collapses the action view and also clears progressWhenReady, so a later menu creation does
    * not restart the animation.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      progressWhenReady = false;
   }

   /**
    * Prepares newPlaylist to replace the service's playlist without losing the service's place,
    * then installs it with queue index 0. Nothing happens when the service or newPlaylist is null,
    * or when the service holds other tracks that match neither playlist.
    */
   private static void syncPlaylist(Audio347951 activity, Playlist newPlaylist)
   {
      if (activity.audioService == null || newPlaylist == null)
         return;

      Playlist servicePlaylist = activity.audioService.getPlaylist();

      // A service without a playlist simply receives newPlaylist with no index or state carried
      // over.
      if (servicePlaylist != null)
      {
         Playlist.sync();

         // When the service playlist matches the activity's, the index step is skipped and only
         // the playback state is copied.
         if (!servicePlaylist.matches(activity.playlist))
         {
            // A service playing unrelated tracks is left untouched; returning here skips
            // setPlaylist as well.
            if (!servicePlaylist.isSameAs(newPlaylist))
               return;

            // Starts from the service playlist's own index and checks below that it still points
            // at the item the service is playing.
            int currentIndex = servicePlaylist.getCurrentIndex();

            // Make sure the index points at the item the audio service is actually playing.
            if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), activity.audioService.getCurrentItem()))
            {
               // The index is recomputed from the service's current item, looked up in newPlaylist
               // first as an item and then by uri. For example, a service playing item "b" whose
               // index is stale at 0 yields the position of "b" in newPlaylist.
               AudioItem currentItem = activity.audioService.getCurrentItem();
               if (currentItem != null)
               {
                  currentIndex = newPlaylist.indexOf(currentItem);
                  if (currentIndex == -1)
                     currentIndex = newPlaylist.indexOf(currentItem.uri);
               }
               else
                  currentIndex = -1;
            }

            // An item not found (-1) or any other invalid index leaves newPlaylist's current index
            // as it was.
            if (newPlaylist.isValidIndex(currentIndex))
               newPlaylist.setCurrentIndex(currentIndex);
         }

         // Copies the service's PlaybackState so savePlaybackState records what the service is
         // doing.
         newPlaylist.playbackState = activity.audioService.getState();
      }

      activity.audioService.setPlaylist(newPlaylist);
      activity.audioService.queueIndex = 0;
   }

   /**
    * Reads both modes from preferences and redraws the two indicators; used after connecting and
    * after a playlist arrives.
    */
   private static void refreshModeIcons(Audio347951 activity)
   {
      activity.updateShuffleIcon(activity.loadShuffleMode());
      activity.updateRepeatIcon(activity.loadRepeatMode());
   }

   /**
    * Feature switches for context menu entries and the share action; each is checked both when the
    * menu is built and when an item is selected.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * Passing -1 takes the accent from the toolbar theme's text color, leaving it unchanged when
    * the theme attribute does not resolve. controlColor is derived from the accent through
    * ThemeUtils.getInactiveColor when the theme resolves, and equals the accent otherwise.
    */
   private void applyThemeColors(int newAccentColor)
   {
      // With the default value the colors are taken from the toolbar theme.
      if (newAccentColor == -1)
      {
         int attr = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
         if (attr != 0)
            this.accentColor = ThemeUtils.getToolbarTextColor(ThemeUtils.getThemedContext(this, attr));
      }
      else
         this.accentColor = newAccentColor;

      controlColor = accentColor;

      int attr = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
      if (attr != 0)
         controlColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), accentColor);

      // Play, pause, skip buttons, title and both time labels get accentColor; the shuffle and
      // repeat indicators get controlColor. Each view is skipped when absent from the layout.
      ImageView playButton = (ImageView)findViewById(R.id.play);
      if (playButton != null)
         playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      ImageView pauseButton = (ImageView)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      TextView trackTitle = (TextView)findViewById(R.id.track_title);
      if (trackTitle != null)
         trackTitle.setTextColor(accentColor);
      TextView trackTime = (TextView)findViewById(R.id.time_current);
      if (trackTime != null)
         trackTime.setTextColor(accentColor);
      ImageView prevButton = (ImageView)findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      ImageView nextButton = (ImageView)findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
         repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
      TextView totalTime = (TextView)findViewById(R.id.time_total);
      if (totalTime != null)
         totalTime.setTextColor(accentColor);
   }

   /**
    * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences,
    * which holds listIndex, playerState and currentTrack.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.pelvario.lagudandoa.katolikofflinemp3.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Only the file name travels in the SAVE intent; the playlist itself is handed over through the
    * manager's static setCurrentPlaylist beforehand.
    */
   private void savePlaylist()
   {
      Intent saveIntent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.action.SAVE", null, this, Audio347951_PlaylistManager.class);
      saveIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", "Audio347951_playlist.json");
      Audio347951_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * True for a non-null string that differs from lastHtml; null gives false. It only compares and
    * never stores, so lastHtml changes only through the saved state and
    * MetadataDownloadListener.onError.
    */
   private boolean hasNewHtml(String html)
   {
      return (html != null && !html.equals(lastHtml));
   }

   /**
    * volatile so a value written on another thread is seen by reads on the UI thread; restored
    * from and saved to the "LastBad7Html" key.
    */
   volatile String lastHtml;
   /**
    * True when Playlist.isExpandable reports that the resource arrays need the manager; only then
    * are playlists loaded, saved on stop and re-expanded on restart through the manager.
    */
   private boolean playlistExpandable;

   /**
    * The preference wins and defaults to SEQUENTIAL, so the fallbacks to the playlist or service
    * apply only when getPrefs returns null. A stored name that is not a ShuffleMode constant makes
    * valueOf throw IllegalArgumentException.
    */
   private Playlist.ShuffleMode loadShuffleMode()
   {
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode shuffleMode = null;

      if (prefs != null)
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

      if (shuffleMode == null)
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else
            if (audioService != null)
               shuffleMode = audioService.getShuffleMode();
            else
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

      return shuffleMode;
   }

   /**
    * Applies the mode to the activity's playlist, shuffling it when SHUFFLE is chosen, and
    * separately to the service's playlist.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      // The service's playlist is shuffled only when its queue differs from the activity's per
      // isSameQueue, or when the activity has no playlist.
      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;

         // Don't shuffle the service's playlist again if it already has the same tracks as the activity's playlist.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameQueue(playlist) : true))
            servicePlaylist.shuffle();
      }

      updateShuffleIcon(mode);

      // The mode is stored under PLAYLIST_MODE with a synchronous commit, so loadShuffleMode sees
      // it at once.
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // Menu selections pass null and stay silent; the control-bar toggle passes a message shown
      // through the single reused toast.
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Same precedence as loadShuffleMode under REPEAT_MODE with OFF as the default; an unknown
    * stored name makes valueOf throw.
    */
   private Playlist.RepeatMode loadRepeatMode()
   {
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode repeatMode = null;

      if (prefs != null)
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

      if (repeatMode == null)
         if (playlist != null)
            repeatMode = playlist.repeatMode;
         else
            if (audioService != null)
               repeatMode = audioService.getRepeatMode();
            else
               repeatMode = Playlist.RepeatMode.OFF;

      return repeatMode;
   }

   /**
    * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
    * playlist directly.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;
      updateRepeatIcon(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   /**
    * OFF shows the plain repeat icon in controlColor, ONE_TRACK the repeat-one icon in
    * accentColor, and ALL_TRACKS the plain icon in accentColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
      if (button != null)
      {
         int color;

         switch (mode)
         {
            case OFF:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = controlColor;
               break;

            case ONE_TRACK:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = accentColor;
               break;

            case ALL_TRACKS:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               // The colorPrimary filter set here is replaced by the accent filter applied after
               // the switch.
               button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = accentColor;
               break;

            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * SEQUENTIAL sets the shuffle icon in controlColor; SHUFFLE only changes the tint to
    * accentColor and keeps whatever drawable the button already shows.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null)
      {
         int color;

         switch (mode)
         {
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = controlColor;
               break;

            case SHUFFLE:
               color = accentColor;
               break;

            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Sets the playlist's current index, hands the playlist to the service with queue index 0 and
    * auto-play off, and sends the service's play action with TRACK_INDEX. An index for which the
    * adapter returns no item, or a null service, changes only the current index.
    */
   private void playTrackAt(int trackIndex)
   {
      // Ensure that the current playlist's index is updated.
      if (playlist != null)
         playlist.setCurrentIndex(trackIndex);

      TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
      // The item is read through the adapter, so the check uses whatever playlist the adapter was
      // last given.
      AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

      if (item != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.queueIndex = 0;
         audioService.setAutoPlay(false);

         // The intent targets the service's own class with its play action, so startService
         // delivers the command to the running service.
         Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         playIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.TRACK_INDEX", trackIndex);
         startService(playIntent);

         // Forces updateSeekBar to fetch the new track's title from the service.
         titleView = null; // force title to be refreshed

         // When not yet bound, the same intent is used to bind and the method returns;
         // onServiceConnected then calls updateSeekBar.
         if (!serviceBound)
         {
            bindRequested = true;
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         updateSeekBar();
      }
   }

   /**
    * Shows pause instead of play only when playing is true and the service is playing this
    * activity's playlist; a service on another playlist leaves play visible.
    */
   private void updatePlayButtons(boolean playing)
   {
      boolean active = (playing && isPlaybackActive());

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         if (active)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         if (active)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
   }

   // This function must only be called from the UI thread.
   private void updateSeekBar()
   {
      // The bar is re-found on every call because onStop nulls the cached reference.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         // Without active playback the bar is only disabled; the listener and max are left as they
         // were.
         if (audioService != null && isPlaybackActive())
         {
            seekBar.setEnabled(true);

            // With a track, max becomes the duration and progress the current position, with -1
            // shown as 0 and "0:00".
            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());

               // A null titleView marks the title as stale after playTrackAt or onStop.
               if (titleView == null)
                  setTrackTitle(audioService.getTrackTitle());

               String positionText;
               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               }
               else
               {
                  seekBar.setProgress(0);
                  positionText = "0:00";
               }
               setCurrentTimeText(positionText);

               String durationText;
               // A duration of -1 shows "0:00" as the total time.
               int duration = audioService.getDuration();
               if (duration != -1)
                  durationText = TimeFormatter.format(duration);
               else
                  durationText = "0:00";
               setTotalTimeText(durationText);

               // Starts the progress loop; progressUpdater keeps reposting while the service
               // plays.
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL // milliseconds
               );
            }
            else // service has no track
               seekBar.setProgress(0);

            // The listener is replaced on every call. A user drag always moves the elapsed label,
            // but seeks the service only while this playlist is the one playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     if (isPlaybackActive())
                        audioService.seekTo(progress);
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            // Buttons follow the service's playing flag together with isPlaybackActive.
            updatePlayButtons(audioService.isPlaying());
         }
         else // no active audio service
         {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Asks the manager to read the saved playlist file; maxAge travels as MAX_AGE_MILLISECS. The
    * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
    * expandPlaylist.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent loadIntent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.action.LOAD", null, this, Audio347951_PlaylistManager.class);
      loadIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", "Audio347951_playlist.json");
      loadIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadIntent);
   }

   /**
    * Builds a playlist shell without resources, carrying the storage key, the saved modes and the
    * owner class, parks it with the manager and sends EXPAND with the resource ids of files,
    * titles, descriptions and types. SAVE_AFTER_EXPANDING asks for the result to be written to the
    * same file.
    */
   private void expandPlaylist()
   {
      Intent expandIntent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio347951_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.storageKey = "Audio347951/playlist_821519_633959_347951";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = loadShuffleMode();
      expander.repeatMode = loadRepeatMode();
      expander.ownerClassName = getClass().getName();

      // The shell must be parked before the intent is sent, since the intent carries only resource
      // ids and flags.
      Audio347951_PlaylistManager.setCurrentPlaylist(expander.build());

      expandIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio347951_track_files);
      expandIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio347951_track_titles);
      expandIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio347951_track_descriptions);
      expandIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio347951_track_types);
      expandIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", "Audio347951_playlist.json");
      expandIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandIntent);
      // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
      startRefreshAnimation();
   }

   /**
    * A null result, or one that is the same object as DownloadResult.empty(), keeps just the item
    * title and clears the stream details. Otherwise a non-empty now-playing text is appended after
    * a blank line, and trackInfoShoutcast gets online status, listener counts and bitrate on
    * separate lines.
    */
   private void setTrackInfo(AudioItem item, DownloadResult metadata)
   {
      if (metadata == null || metadata == DownloadResult.empty())
      {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      else
      {
         String endline = System.getProperty("line.separator");

         if (metadata.getNowPlaying().length() > 0)
            trackInfoTitle = item.title + endline + endline + metadata.getNowPlaying();
         else
            trackInfoTitle = item.title;

         // A non-zero online value selects the online status string; listener counts and bitrate
         // are formatted into their own resource strings.
         trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endline + getString(R.string.metadata_current_listeners,
               metadata.currentListeners, metadata.uniqueListeners) + endline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + endline + getString(R.string.metadata_bitrate, metadata.bitrate);
      }

      // Artist, album and year are cleared here, so onPrepareDialog hides those rows for this
      // path.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Clears the task and pending item at once, then does all dialog work in a runnable posted to
    * uiHandler, so a callback from any thread ends on the UI thread.
    */
   private void showTrackInfo(final AudioItem item, final DownloadResult metadata)
   {
      metadataTask = null;
      pendingItem = null;

      if (uiHandler != null)
         uiHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Remove the progress dialog first, or it will re-appear after the track information dialog is closed.
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               setTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               // The result of hasNewHtml is not used here; it only compares.
               hasNewHtml(item.uri);
            }
         });
   }

   /**
    * Contents of the track info dialog, saved and restored with the instance state;
    * onPrepareDialog fills its rows from them and hides any row whose value is empty.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched while the progress dialog shows; non-null means a fetch is
    * under way, and it is saved as "GettingTrackInfo".
    */
   AudioItem pendingItem;
   /**
    * Running fetch, cancelled by the progress dialog's cancel listener and in onDestroy.
    */
   TrackInfoTask metadataTask;

   // ActionBar
   private boolean progressWhenReady;

   /**
    * Keeps the refresh menu item when true; set for expandable playlists and saved with the
    * instance state.
    */
   private boolean needRefresh;
   /**
    * True from showing DIALOG_TRACK_INFO until its OK or cancel; decides whether
    * onSaveInstanceState reads the dialog's scroll offset.
    */
   boolean showingTrackInfo;

   /**
    * The refresh action, or null when the menu has not been built or has no refresh item.
    */
   private MenuItem refreshMenuItem;
   /**
    * Set to false in onCreate; when set, track 0 is played once both the playlist and the service
    * are ready, and the flag is then cleared.
    */
   private boolean refreshPending;
   /**
    * Both are created in onCreate; refreshTrackList and savePlaybackState check for null before
    * using them.
    */
   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;

   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainingConfig;

   /**
    * Rotation read in onCreate; stays -1 when no display is available.
    */
   private int displayRotation = -1;

   /**
    * The activity's playlist; null until built in onCreate or delivered by the playlist manager.
    */
   private Playlist playlist;

   /**
    * Created while the activity is constructed on the main thread, so runnables posted to it run
    * on the UI thread.
    */
   private final Handler uiHandler = new Handler();

   // Brings the cache states of the playlist's items in line with the audio service.
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Must be set before execute; doInBackground reads the activity's playlist and both services
       * from the worker thread.
       */
      Audio347951 activity;

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected Object doInBackground(Object[] params)
      {
         Playlist activityPlaylist = activity.playlist;
         boolean updateAdapter = false;

         // Nothing is checked without both a playlist and a cache service; the result is then
         // false.
         if (activityPlaylist != null && activity.cacheService != null)
         {
            // Keeping cached files counts as allowed only when NetworkState.isWifi() is true;
            // queued downloads start only when NetworkState.canDownload() is true.
            boolean allowCache = NetworkState.isWifi();
            boolean allowDownload = NetworkState.canDownload();

            if (activity.audioService != null)
            {
               boolean sameService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service plays another playlist, AudioItem.empty() stands in for its
               // current item and sameService stays false, so no status is taken from the service.
               AudioItem servicePlaylistItem = sameService ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();

               // The loop stops early once the task is cancelled.
               for (int index = 0; index < count && !isCancelled(); ++index)
               {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item == null)
                     continue;

                  String uri = item.uri;
                  boolean servicePlaylistIsSameItem = item.matches(servicePlaylistItem);

                  if (activity.cacheService.isCached(uri))
                  {
                     CacheItem cacheItem = activity.cacheService.getItem(uri);
                     // A pinned entry is marked not downloaded when its file is missing or caching
                     // is not allowed right now.
                     if (cacheItem.pinned && !(allowCache && hasCachedFile(activity, uri)))
                     {
                        activity.cacheService.setDownloaded(uri, false);
                        updateAdapter = true;
                     }

                     CacheItem.CacheStatus status = cacheItem.status;

                     // QUEUED entries start downloading when allowed, except live streams and
                     // items that are not cacheable.
                     if (allowDownload && status == CacheItem.CacheStatus.QUEUED)
                     {
                        if (item.isCacheable() && !item.stream.isLive())
                           activity.cacheService.download(item.uri, false, false);
                     }
                     else
                        if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!sameService || !servicePlaylistIsSameItem))
                        {
                           // A PLAYING or STREAMING status left on a track the service is not
                           // playing is reset to STOPPED.
                           activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                           updateAdapter = true;
                        }
                  }

                  // Keep the status of the audio service's current track accurate.
                  if (sameService && servicePlaylistIsSameItem)
                  {
                     CacheItem.CacheStatus status;

                     // Playing maps to STREAMING or PLAYING by the service's streaming flag and
                     // paused maps to PAUSED; in any other state the entry is left alone via
                     // continue.
                     if (activity.audioService.isPlaying())
                        status = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                     else
                        if (activity.audioService.isPaused())
                           status = CacheItem.CacheStatus.PAUSED;
                        else
                           continue;

                     activity.cacheService.setStatus(uri, status);
                     updateAdapter = true;
                  }
               }
            }
            else // audioService is not running
            {
               // Without a service only the pinned-file check runs.
               int count = activity.playlist.size();

               for (int index = 0; index < count && !isCancelled(); ++index)
               {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item == null)
                     continue;

                  String uri = item.uri;

                  if (activity.cacheService.isCached(uri) && activity.cacheService.getItem(uri).pinned && !(allowCache && hasCachedFile(activity, uri)))
                  {
                     activity.cacheService.setDownloaded(uri, false);
                     updateAdapter = true;
                  }
               }
            }
         }

         // The boxed flag tells onPostExecute whether any cache entry changed.
         return new Boolean(updateAdapter);
      }

      @Override
      protected void onPostExecute(Object result)
      {
         Boolean updateAdapter = (Boolean)result;

         // A cancelled task or an unchanged cache skips the full adapter refresh.
         if (!isCancelled() && updateAdapter && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      // Reported to the base activity as false.
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared ParentChecker with the "material" key.
      return parentHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Candidate parent activity class names come from the activity_000_classes string array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      // The screen uses a toolbar; onCreate sets its title.
      return true;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      // The activity title and the "Audio" type string are what this screen reports for analytics.
      return getString(R.string.Audio347951_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected void setContentView()
   {
      // Supplies audio_main; onCreate expects its music_controls stub and recycler view to exist
      // after super.onCreate.
      setContentView(R.layout.audio_main);
   }

   /* ---------------------------
    * Activity lifecycle methods
    * --------------------------- */

   /** {@inheritDoc} */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The base class runs first, so the layout lookups below rely on what it set up.
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio347951_activity_title);

      // The stub is replaced by the music_controls layout; when inflation yields nothing the stub
      // is hidden.
      ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (controlsStub != null)
      {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated view keeps the id from its own layout instead of taking a new
         // one.
         controlsStub.setInflatedId(View.NO_ID);
         View inflatedControls = controlsStub.inflate();
         if (inflatedControls == null)
         {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // Play, pause, prev, next, shuffle and repeat all report to onClick, which tells them apart
      // by view id.
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton)findViewById(R.id.next);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null)
         button.setOnClickListener(this);

      button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null)
         button.setOnClickListener(this);

      // The recycler view is required; unlike the other lookups it is not checked for null.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Tells the RecyclerView that adapter changes do not alter its own size.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Picked once per instance; a recreated activity picks again.
      if (themeColor == -1)
         themeColor = ColorNames.randomIndex(this);

      // True when the track info dialog was showing or being prepared.
      boolean trackInfoActive;

      // Restores track-info, title and refresh state saved by onSaveInstanceState under the same
      // keys.
      if (savedInstanceState != null)
      {
         trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoActive;
         lastHtml = savedInstanceState.getString("LastBad7Html");
         // A saved pending item counts as active even if the info dialog had not yet been shown.
         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            trackInfoActive = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
         trackInfoActive = false;

      // Cleared before any path below can call refreshTrackList.
      refreshPending = false;
      // When the manager is idle, an expandable playlist is loaded from its saved file and a plain
      // one is built at once from the four resource arrays.
      if (!Audio347951_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio347951_track_types, R.array.Audio347951_track_files);
         if (playlistExpandable)
         {
            needRefresh = true;
            // A fresh start passes 86400000 ms; a restore with track info showing or pending
            // passes 0.
            loadPlaylist(!showingTrackInfo && !trackInfoActive ? STALE_INTERVAL_MILLISECS : 0L);
         }
         else // build the playlist from the resource arrays
         {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.storageKey = "Audio347951/playlist_821519_633959_347951";
            // withResources returns the expander to use from here on, which is why the variable is
            // reassigned.
            expander = expander.withResources(this, R.array.Audio347951_track_files, R.array.Audio347951_track_titles, R.array.Audio347951_track_descriptions,
                  R.array.Audio347951_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = loadShuffleMode();
            expander.repeatMode = loadRepeatMode();
            expander.ownerClassName = getClass().getName();

            playlist = expander.build();

            // Builds or updates the adapter and restores the saved scroll row.
            refreshTrackList();
         }
      }
      else // the playlist manager is already loading
      {
         // On a fresh start while the manager is busy, needRefresh and playlistExpandable are
         // recomputed; after recreation the saved values stand.
         if (savedInstanceState == null)
         {
            needRefresh = Playlist.isExpandable(this, R.array.Audio347951_track_types, R.array.Audio347951_track_files);
            playlistExpandable = needRefresh;
         }
         // A running expansion restarts the refresh animation, deferred until the menu exists.
         if (Audio347951_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }

      // Allows the volume buttons on the device to control the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Initialize the ad banner.
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call.
      AdHelper.loadBanner(this, adLayout);

      // Initialize the current rotation.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // displayRotation stays -1 when no display is available.
      if (display != null)
         displayRotation = display.getRotation();

      // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply other colors
      // later.
      applyThemeColors(-1);
   }

   /** {@inheritDoc} */
   @Override
   protected void onStart()
   {
      // onStart undoes what onStop tears down: binding, receivers and seek bar state.
      super.onStart();

      // Re-read on every start so a preference changed elsewhere takes effect.
      streamType = PodcastPreferences.getStreamType(this);

      // bindRequested is set before bindService so a second onStart before connection does not
      // bind twice.
      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;
         // The START action is sent with the bind, and BIND_AUTO_CREATE creates the service when
         // it is not running.
         Intent playIntent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.audio.action.START", null, this, AudioService.class);
         playIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.PLAYER_TYPE", 0);
         bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // Playback broadcasts: state, now-playing text, position, track change and error.
      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.STATE_CHANGED");
         filter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.POSITION_CHANGED");
         filter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.TRACK_CHANGED");
         filter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
            registerReceiver(audioReceiver, filter);
      }

      // Results of SetRingtoneService: success or error.
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            registerReceiver(ringtoneReceiver, filter);
      }

      // Playlist manager results: loaded, not loaded, saved, expanded and error.
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            registerReceiver(playlistReceiver, filter);
      }

      // Disables the bar when there is no active playback yet; otherwise refreshes it from the
      // service.
      updateSeekBar();

   }

   /** {@inheritDoc} */
   @Override
   protected void onPause()
   {
      super.onPause();

      // Saves the list row and playback state on every pause, so refreshTrackList can restore the
      // row later.
      savePlaybackState();

      // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again during a
      // configuration change.
      retainingConfig = false;
   }

   /** {@inheritDoc} */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists are reloaded on restart; a plain playlist built from resources
      // stays as it is.
      if (playlistExpandable)
      {
         AdHelper.resume();
         // The manager's last status picks the next step: EXPANDED re-expands, SAVED reloads with
         // the one-day limit, and any other status does nothing.
         PlaylistStatus result = Audio347951_PlaylistManager.readStatus(this);
         if (result == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else
            if (result == PlaylistStatus.SAVED)
               loadPlaylist(STALE_INTERVAL_MILLISECS);
      }
   }

   /** {@inheritDoc} */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /** {@inheritDoc} */
   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /** {@inheritDoc} */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      // Keys written here must match those read in onCreate.
      super.onSaveInstanceState(savedInstanceState);

      if (pendingItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      savedInstanceState.putString("LastBad7Html", lastHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it shows; otherwise no offset is
      // written and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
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
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   /** {@inheritDoc} */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Runs during a configuration change and marks it; the base class supplies the returned
      // object.
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /** {@inheritDoc} */
   @Override
   protected void onStop()
   {
      // Undoes onStart: saves, cancels background work, unbinds, unregisters receivers and resets
      // view state.
      super.onStop();

      // An expandable playlist is saved on every stop unless the manager is already saving.
      if (playlistExpandable && !Audio347951_PlaylistManager.isSaving(this))
         savePlaylist();

      if (cacheSyncTask != null)
      {
         // true lets the worker thread be interrupted; the loop also checks isCancelled on each
         // item.
         cacheSyncTask.cancel(true /* interrupt thread */);
         cacheSyncTask = null;
      }

      // Unbinds even when only a bind was requested, then clears both flags so the next onStart
      // binds again.
      if (serviceBound || bindRequested)
      {
         unbindService(playbackConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if (audioReceiver != null)
      {
         unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Leaves the elapsed time visible while the activity is not shown.
      stopBlinking(this);

      // Dropping these references makes the next updateSeekBar look them up again and reload the
      // title.
      titleView = null;
      seekBar = null;

      // Also clears progressWhenReady so a later menu does not restart the animation.
      stopRefreshAnimation();
   }

   /** {@inheritDoc} */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // Cancels any running metadata fetch and drops the pending item and the service reference.
      if (metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }

      pendingItem = null;

      audioService = null;
   }

   /** {@inheritDoc} */
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
    * is playing this activity's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlaybackActive())
            return;

         // STATE_CHANGED carries the state name, which must be an AudioService.PlaybackState
         // constant or valueOf throws.
         if ("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.STATE_CHANGED".equals(action))
         {
            String stateStr = intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.STATE");
            intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.PLAYER_TYPE", 0);

            switch (AudioService.PlaybackState.valueOf(stateStr))
            {
               // Preparing shows the service's title, the pause button and a zeroed position.
               case Preparing:

                  if (audioService != null)
                     setTrackTitle(audioService.getTrackTitle());

                  updatePlayButtons(true);
                  stopBlinking(Audio347951.this);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;

               // Stopped resets progress, shows play and blanks the title unless it already reads
               // no_track.
               case Stopped:

                  resetProgress();
                  updatePlayButtons(false);
                  stopBlinking(Audio347951.this);
                  if (statusText != null && !statusText.equals(Audio347951.this.getString(R.string.no_track)))
                     setTrackTitle("");
                  break;

               // Playing refreshes the whole bar, which restarts the progress loop.
               case Playing:

                  updateSeekBar();
                  updatePlayButtons(true);
                  stopBlinking(Audio347951.this);
                  break;

               // Paused shows play and blinks the elapsed time.
               case Paused:

                  updatePlayButtons(false);
                  startBlinking(Audio347951.this);
                  break;

               default:
                  break;
            }

            // Update status text in the list when its playback state changes.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Every state change redraws the list so per-row status text follows playback.
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
            if ("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.POSITION_CHANGED".equals(action))
            {
               // SEEK_POSITION defaults to 0 when absent; the label is formatted from the same
               // value.
               if (seekBar != null)
               {
                  int seekPos = intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText(TimeFormatter.format(seekPos));
               }
            }
            else
               if ("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
               {
                  // Empty or missing text shows no_track.
                  String nowPlaying = intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.NOW_PLAYING_TEXT");
                  // Non-empty text becomes an empty title when the service is stopped and the
                  // title does not already read no_track.
                  if (nowPlaying == null || nowPlaying.length() == 0)
                     nowPlaying = getString(R.string.no_track);
                  else
                     if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio347951.this.getString(R.string.no_track)))
                        nowPlaying = "";
                  setTrackTitle(nowPlaying);
               }
               else
                  if ("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.TRACK_CHANGED".equals(action))
                  {
                  }
                  else
                     if ("com.pelvario.lagudandoa.katolikofflinemp3.broadcast.ERROR".equals(action))
                     {
                        // The error message, when present, replaces the track title.
                        String errorText = intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.ERROR_MESSAGE");
                        if (errorText != null)
                           setTrackTitle(errorText);
                     }
      }
   }

   /**
    * Applies manager results. LOADED and EXPANDED both take the manager's current playlist,
    * reapply the saved modes, sync it with the service and rebuild the list and icons; NOT_LOADED
    * starts an expansion, and an ERROR_EXPANDING status stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         boolean createdService;
         Playlist.RepeatMode repeatMode;
         Playlist.ShuffleMode shuffleMode;

         String action = intent.getAction();

         if ("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // createdService is computed before playlist is replaced, so it compares the service
            // with the previous playlist: true when the service has no playlist or the same
            // tracks. A service holding nothing therefore receives the new playlist again after
            // syncPlaylist.
            createdService = false;

            // Only hand the playlist to the service if it has none or the same one.
            createdService = createdService || (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // Modes come from preferences so a loaded file cannot override the user's current
            // choice.
            repeatMode = loadRepeatMode();
            shuffleMode = loadShuffleMode();

            Playlist loadedPlaylist = Audio347951_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               // The loaded playlist replaces the activity's own; a null result leaves everything
               // unchanged.
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Do this before updating the adapter or the playlist's current track index will be wrong.
               syncPlaylist(Audio347951.this, playlist);

               // Runs after syncPlaylist so the adapter sees the index taken from the service.
               refreshTrackList();

               refreshModeIcons(Audio347951.this);

               // Writes the playlist back to its file with the modes just applied.
               savePlaylist();

               if (createdService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.queueIndex = 0;
               }

               // Refreshes the bar against the new playlist, then restarts blinking when the
               // service is paused on it.
               updateSeekBar();

               if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                  startBlinking(Audio347951.this);
            }
         }
         else
            if ("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
               // There is no saved playlist or it is too old, so refresh it.
               expandPlaylist();
            }
            else
               if ("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
               {
                  // Same comparison as for LOADED, done before the expanded playlist replaces the
                  // current one.
                  createdService = false;

                  // Only hand the playlist to the service if it has none or the same one.
                  createdService = createdService || (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                  repeatMode = loadRepeatMode();
                  shuffleMode = loadShuffleMode();

                  // The manager keeps the expanded playlist; the broadcast carries none.
                  Playlist expandedPlaylist = Audio347951_PlaylistManager.getCurrentPlaylist();

                  if (expandedPlaylist != null)
                  {
                     playlist = expandedPlaylist;

                     // Respect the modes currently saved in SharedPreferences.
                     playlist.repeatMode = repeatMode;
                     playlist.shuffleMode = shuffleMode;

                     // Do this before updating the adapter or the playlist's current track index will be wrong.
                     syncPlaylist(Audio347951.this, playlist);

                     refreshTrackList();

                     refreshModeIcons(Audio347951.this);

                     // The service receives the playlist again only when it had none or the same
                     // tracks before the swap.
                     if (createdService)
                     {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                     }
                  }

                  // Stops the animation even when the manager supplied no playlist.
                  stopRefreshAnimation();
               }
               else
                  if ("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                  {
                  }
                  else
                     if ("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.ERROR".equals(action))
                     {
                        // STATUS must name a PlaylistStatus constant or valueOf throws.
                        String statusName = intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.STATUS");
                        if (statusName != null)
                        {
                           PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                           // Only ERROR_EXPANDING has an effect; loading and saving errors are
                           // ignored.
                           switch (status)
                           {
                              case ERROR_EXPANDING:

                                 stopRefreshAnimation();
                                 break;

                              case ERROR_LOADING:
                              case ERROR_SAVING:
                              default:

                                 break;
                           }
                        }
                     }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else
            if ("com.pelvario.lagudandoa.katolikofflinemp3.SetRingtoneService.ERROR".equals(action))
            {
            }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   // Shows a message, reusing one toast so messages don't stack up.
   private void showToast(String message)
   {
      // Null or empty messages are ignored; otherwise the one toast is reused so messages replace
      // each other.
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   // UI
   @Override
   public void onClick(View view)
   {
      // Dispatches the control bar by view id.
      if (view == null)
         return;

      int id = view.getId();

      // Play hands the activity's playlist to the service and starts its current index, or index 0
      // without a playlist, with player type 0.
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            playIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.PLAYER_TYPE", 0);
            startService(playIntent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
         }
      }
      else
         if (id == R.id.pause)
         {
            // Pause and stop send the service's own action intents and do nothing when the service
            // is not connected.
            if (audioService != null)
            {
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
         }

         else
            if (id == R.id.stop)
            {
               if (audioService != null)
               {
                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
               }
            }

            else
               if (id == R.id.prev)
               {
                  // With the service playing this playlist it performs the skip; otherwise the
                  // local current index moves and the list is redrawn so the new current row
                  // shows.
                  if (isPlaybackActive())
                  {
                     // Let an active audio service perform the track skip.
                     Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                     startService(previousIntent);
                  }
                  else
                     if (playlist != null)
                     {
                        // The audio service is not playing this playlist, so change the current track here.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                           adapter.notifyDataSetChanged();
                     }
                     else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               else
                  if (id == R.id.next)
                  {
                     // Same split as prev: the service skips when active, otherwise the playlist
                     // advances with a MANUAL trigger.
                     if (isPlaybackActive())
                     {
                        // Let an active audio service perform the track skip.
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                     }
                     else
                        if (playlist != null)
                        {
                           // The audio service is not playing this playlist, so change the current track here.
                           playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                           RecyclerView.Adapter adapter = recyclerView.getAdapter();
                           if (adapter != null)
                              adapter.notifyDataSetChanged();
                        }
                        else
                           Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  else
                     if (id == R.id.indicator_shuffle)
                     {
                        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                        // Shuffle toggles between the two modes and announces the new one in a
                        // toast.
                        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                           setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        else
                           setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                     }
                     else
                        if (id == R.id.indicator_repeat)
                        {
                           // Cycle through the 3 repeat states.

                           Playlist.RepeatMode repeatMode = loadRepeatMode();

                           // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                           // announcing each step.
                           switch (repeatMode)
                           {
                              case OFF:
                                 setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                 break;

                              case ONE_TRACK:
                                 setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                 break;

                              case ALL_TRACKS:
                                 setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                 break;

                              default:
                                 break;
                           }
                        }
   }

   /**
    * Checks the radio items matching the saved modes each time the menu is shown.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Check the specific mode items as needed.

      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null)
      {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if (shuffleMenu != null)
         {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // Any shuffle mode other than SEQUENTIAL checks the "on" item.
            int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem radioItem = shuffleMenu.findItem(shuffleModeId);
            if (radioItem != null)
               radioItem.setChecked(true);
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null)
         {
            Playlist.RepeatMode repeatMode = loadRepeatMode();

            // Modes other than ONE_TRACK and ALL_TRACKS check the "off" item.
            int repeatModeId = R.id.repeat_mode_off;

            switch (repeatMode)
            {
               case ONE_TRACK:
                  repeatModeId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatModeId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem repeatModeItem = repeatMenu.findItem(repeatModeId);
            if (repeatModeItem != null)
               repeatModeItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /** {@inheritDoc} */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Decides at the end whether the item also goes to the base class.
      boolean handled = false;

      switch (item.getItemId())
      {
         // Reports that there is no current track and marks the item handled.
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }

         case R.id.refresh:
         {
            // The list row is saved first, then the playlist is expanded again from resources.
            savePlaybackState();

            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         }

         // Prefers the service's title and item URI joined by a space, then the activity's current
         // item label, then a default naming the theme color. For a service title "T" on a URL
         // item with uri "U" the text is listening_to("T") followed by " U".
         case R.id.share:
         {
            String shareText = "";

            // Use the song name from the audio service if available, since the activity's playlist may be different.
            if (audioService != null && audioService.hasTrack())
            {
               String songName = audioService.getTrackTitle();
               // A title equal to the no_track string does not count, so only the URI may be
               // shared.
               boolean validTitle = (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track)));
               if (validTitle)
                  shareText = getString(R.string.listening_to, songName);

               AudioItem serviceItem = audioService.getCurrentItem();
               boolean validUrl = (serviceItem != null && serviceItem.hasUrl());

               if (validUrl)
               {
                  if (shareText.length() > 0)
                     shareText += " ";
                  shareText += serviceItem.uri;
               }
            }
            else
               if (playlist != null && playlist.getCurrentIndex() != -1)
                  shareText = getTrackLabel(playlist.getItem());

            // Fall back to the default text.
            if (shareText.length() == 0)
               shareText = getString(R.string.listening_to, ColorNames.getColorName(this, themeColor));

            // A plain-text send intent lets the user pick any app that accepts shared text.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
            break;
         }

         // Stop sends the service's stop action and is handled even when the service is not
         // connected.
         case R.id.stop:

            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }

            handled = true;
            break;

         // Shuffle items change the mode silently but leave handled false, so the item also
         // reaches the base class.
         case R.id.shuffle_mode_off:

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:

            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         // Repeat items count as handled only when a playlist exists.
         case R.id.repeat_mode_off:

            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }

            break;

         case R.id.repeat_mode_all:

            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }

            break;

         case R.id.repeat_mode_single:

            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }

            break;

         default:
            break;
      }

      // Unhandled items go to the base class, whose answer is returned.
      if (!handled)
         if (super.onOptionsItemSelected(item))
            return true;
         else
            return false;

      return true;
   }

   @Override
   public void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position < 0)
         return;

      // Play the selected item.
      playTrackAt(position);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, int menuItemIndex)
   {
      // Invalid rows get no menu at all.
      if (playlist == null || !playlist.isValidIndex(menuItemIndex))
         return;

      // Each entry uses its group for the action and the row as item id, which
      // onContextItemSelected reads back.
      AudioItem item = playlist.getItem(menuItemIndex);
      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         menu.add(CONTEXT_MENU_TRACK_INFO, menuItemIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
         menu.setHeaderTitle(R.string.audio_context_menu_title);

      // The ringtone entry appears only on devices with a phone radio; notification, alarm and
      // share depend only on their switches.
      if (ringtoneEnabled && hasPhoneService())
         menu.add(CONTEXT_MENU_RINGTONE, menuItemIndex, 0, R.string.audio_context_menu_ringtone);

      if (notificationEnabled)
         menu.add(CONTEXT_MENU_NOTIFICATION, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);

      if (alarmEnabled)
         menu.add(CONTEXT_MENU_ALARM, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);

      if (shareEnabled)
         menu.add(CONTEXT_MENU_SHARE, menuItemIndex, 0, R.string.audio_context_menu_share);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id is the row index that onCreateContextMenu set.
      int menuItemIndex = item.getItemId();
      // An item id of -1 carries no row, so the base class handles it.
      if (menuItemIndex == -1)
         return super.onContextItemSelected(item);

      int group = item.getGroupId();

      switch (group)
      {
         case CONTEXT_MENU_TRACK_INFO:
         {
            if (playlist != null)
            {
               AudioItem playlistItem = playlist.getItem(menuItemIndex);
               if (playlistItem != null)
               {
                  playlistItem.stream.isLive();
                  // pendingItem is read when the progress dialog is prepared, which starts the
                  // fetch.
                  pendingItem = playlistItem;

                  // The track information is loaded when the progress dialog is prepared.
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;
         }
         case CONTEXT_MENU_RINGTONE:
            if (ringtoneEnabled)
            {
               // Sound entries pass through the write-settings check first, then the storage
               // permission.
               if (canWriteSettings())
                  requestRingtonePermission(CONTEXT_MENU_RINGTONE, menuItemIndex);
               else
                  requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, menuItemIndex);
            }
            break;

         case CONTEXT_MENU_NOTIFICATION:
            if (notificationEnabled)
            {
               if (canWriteSettings())
                  requestRingtonePermission(CONTEXT_MENU_NOTIFICATION, menuItemIndex);
               else
                  requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, menuItemIndex);
            }
            break;

         case CONTEXT_MENU_ALARM:
            if (alarmEnabled)
            {
               if (canWriteSettings())
                  requestRingtonePermission(CONTEXT_MENU_ALARM, menuItemIndex);
               else
                  requestWriteSettingsPermission(CONTEXT_MENU_ALARM, menuItemIndex);
            }
            break;

         case CONTEXT_MENU_SHARE:
            if (shareEnabled)
            {
               Intent sendIntent = null;

               if (playlist != null)
               {
                  AudioItem shareItem = playlist.getItem(menuItemIndex);
                  if (shareItem != null)
                  {
                     // Uses the same label as getTrackLabel, falling back to the theme color text
                     // when it is empty.
                     String messageText = getTrackLabel(shareItem);

                     // Fall back to the default text.
                     if (messageText.length() == 0)
                        messageText = getString(R.string.listening_to, ColorNames.getColorName(this, themeColor));

                     sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

               if (sendIntent != null)
                  startActivity(sendIntent);
            }
            break;

         case CONTEXT_MENU_CACHE_AND_PLAY:
            if (playlist != null)
            {
               AudioItem cacheItem = playlist.getItem(menuItemIndex);
               // Live streams and items that are not cacheable are skipped without a message.
               if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.stream.isLive())
               {
                  // If cacheService is running, tell it directly.
                  if (cacheService != null)
                     cacheService.download(cacheItem.uri, false, true);
                  else // it isn't running, make it start and queue the download
                  {
                     // Without a bound cache service the download is queued by starting the
                     // service with the uri and AUTOPLAY true; CACHE_ONLY passes false both here
                     // and to download.
                     Intent downloadIntent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.FROM_URI", cacheItem.uri);
                     downloadIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.AUTOPLAY", true);
                     startService(downloadIntent);
                  }

                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;

         case CONTEXT_MENU_CACHE_ONLY:
            if (playlist != null)
            {
               AudioItem cacheItem = playlist.getItem(menuItemIndex);
               if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.stream.isLive())
               {
                  // If cacheService is running, tell it directly.
                  if (cacheService != null)
                     cacheService.download(cacheItem.uri, false, false);
                  else // it isn't running, make it start and queue the download
                  {
                     Intent downloadIntent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.FROM_URI", cacheItem.uri);
                     downloadIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            break;

         // Cancelling needs a bound cache service; otherwise the entry is ignored.
         case CONTEXT_MENU_CANCEL_DOWNLOAD:
            if (playlist != null && cacheService != null)
            {
               AudioItem cacheItem = playlist.getItem(menuItemIndex);
               if (cacheItem != null)
                  cacheService.cancelDownload(cacheItem.uri);
            }
            break;

         case CONTEXT_MENU_DELETE_PERMANENT_FILE:
            if (playlist != null)
            {
               AudioItem cacheItem = playlist.getItem(menuItemIndex);
               if (cacheItem != null)
               {
                  // If cacheService is running, tell it directly.
                  if (cacheService != null)
                     cacheService.deleteItem(cacheItem.uri);
                  else // it isn't running, make it start and queue the deletion
                  {
                     // Without a bound cache service the deletion is queued by starting the
                     // service with the uri.
                     Intent deleteCacheIntent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     deleteCacheIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.extra.FROM_URI", cacheItem.uri);
                     startService(deleteCacheIntent);
                  }
               }
            }
            break;

         case CONTEXT_MENU_PLAY:
         case CONTEXT_MENU_JUMP_TO:
            // Play and jump-to both start the chosen row through playTrackAt.
            playTrackAt(menuItemIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

         case CONTEXT_MENU_REPLAY:
            if (audioService != null && playlist != null)
            {
               boolean handled = false;
               // Replay restarts the track in the service only when it is playing this playlist
               // and the row is the current track. Otherwise only its cached progress is reset.
               boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);

               if (isPlaying)
               {
                  // The service restarts from position 0 and the row's cached progress is reset as
                  // well.
                  audioService.queueIndex = 0;
                  audioService.setAutoPlay(false);

                  // Seek to the start and restart the item in the cache.
                  audioService.seekTo(0);
                  if (cacheService != null)
                     cacheService.setProgress(playlist.getUri(menuItemIndex), 0);

                  handled = true;
               }
               else
                  if (cacheService != null)
                  {
                     // Another row, or a service on another playlist, only has its cached progress
                     // reset, which needs the cache service.
                     cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                     handled = true;
                  }

               // The list is redrawn only when something was reset.
               if (handled)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;

         case CONTEXT_MENU_PAUSE:
            // Pause and stop act only on the row the service is currently playing from this
            // playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
            {
               audioService.queueIndex = 0;
               audioService.setAutoPlay(false);

               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
            break;

         case CONTEXT_MENU_STOP:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
            {
               audioService.queueIndex = 0;
               audioService.setAutoPlay(false);

               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   private static boolean hasCachedFile(Audio347951 activity, String uri)
   {
      // True only with a cache service, a non-empty uri and an existing file at the service's path
      // for that uri.
      return (activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists());
   }

   /**
    * DIALOG_TRACK_INFO fills its rows from the trackInfo fields; DIALOG_GETTING_TRACK_INFO starts
    * the fetch for pendingItem, and every fetch path ends in showTrackInfo or a fallback that
    * opens the info dialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO)
      {
         // A dialog prepared while not showing, or before onCreateDialog inflated its view, is
         // left unfilled.
         if (!showingTrackInfo || trackInfoView == null)
            return;

         TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
         // An empty title falls back to the track_has_no_title string.
         if (titleView != null)
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
         View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = trackInfoView.findViewById(R.id.artist_line);
         TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
         // Heading, divider and text are shown together only for a non-empty value and hidden
         // together otherwise; album, year, the stream details and description follow the same
         // pattern.
         if (trackInfoArtist != null && trackInfoArtist.length() > 0)
         {
            if (artistLabel != null)
               artistLabel.setVisibility(View.VISIBLE);
            if (artistLine != null)
               artistLine.setVisibility(View.VISIBLE);
            if (artistView != null)
            {
               artistView.setText(trackInfoArtist);
               artistView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (artistLabel != null)
               artistLabel.setVisibility(View.GONE);
            if (artistLine != null)
               artistLine.setVisibility(View.GONE);
            if (artistView != null)
               artistView.setVisibility(View.GONE);
         }
         View albumLabel = trackInfoView.findViewById(R.id.album_heading);
         View albumLine = trackInfoView.findViewById(R.id.album_line);
         TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
         if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
         {
            if (albumLabel != null)
               albumLabel.setVisibility(View.VISIBLE);
            if (albumLine != null)
               albumLine.setVisibility(View.VISIBLE);
            if (albumView != null)
            {
               albumView.setText(trackInfoAlbum);
               albumView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (albumLabel != null)
               albumLabel.setVisibility(View.GONE);
            if (albumLine != null)
               albumLine.setVisibility(View.GONE);
            if (albumView != null)
               albumView.setVisibility(View.GONE);
         }
         View yearLabel = trackInfoView.findViewById(R.id.year_heading);
         View yearLine = trackInfoView.findViewById(R.id.year_line);
         TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
         if (trackInfoYear != null && trackInfoYear.length() > 0)
         {
            if (yearLabel != null)
               yearLabel.setVisibility(View.VISIBLE);
            if (yearLine != null)
               yearLine.setVisibility(View.VISIBLE);
            if (yearView != null)
            {
               yearView.setText(trackInfoYear);
               yearView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (yearLabel != null)
               yearLabel.setVisibility(View.GONE);
            if (yearLine != null)
               yearLine.setVisibility(View.GONE);
            if (yearView != null)
               yearView.setVisibility(View.GONE);
         }
         View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
         if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
         {
            if (shoutcastLabel != null)
               shoutcastLabel.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
               shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastView != null)
            {
               shoutcastView.setText(trackInfoShoutcast);
               shoutcastView.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (shoutcastLabel != null)
               shoutcastLabel.setVisibility(View.GONE);
            if (shoutcastLine != null)
               shoutcastLine.setVisibility(View.GONE);
            if (shoutcastView != null)
               shoutcastView.setVisibility(View.GONE);
         }
         View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = trackInfoView.findViewById(R.id.description_line);
         TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
         if (trackInfoDescription != null && trackInfoDescription.length() > 0)
         {
            if (descriptionLabel != null)
               descriptionLabel.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
               descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionView != null)
            {
               descriptionView.setText(trackInfoDescription);
               descriptionView.setVisibility(View.VISIBLE);
               // This must be done after the description text is set.
               final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null)
               {
                  // Posting waits until the new text has been laid out, so the saved offset can be
                  // reached.
                  scrollView.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        scrollView.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         }
         else
         {
            if (descriptionLabel != null)
               descriptionLabel.setVisibility(View.GONE);
            if (descriptionLine != null)
               descriptionLine.setVisibility(View.GONE);
            if (descriptionView != null)
               descriptionView.setVisibility(View.GONE);
         }
      }
      else
         if (id == DIALOG_GETTING_TRACK_INFO)
         {
            final AudioItem pendingItem = this.pendingItem;
            // With nothing to fetch, the progress dialog is removed in a posted runnable rather
            // than during its own preparation.
            if (pendingItem == null)
            {
               if (uiHandler != null)
                  uiHandler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  });
               return;
            }

            // Live streams fetch remote metadata only when the uri differs from lastHtml;
            // otherwise the info dialog opens with an empty result.
            if (pendingItem.stream.isLive())
            {
               if (hasNewHtml(pendingItem.uri))
               {
                  this.pendingItem = pendingItem;

                  RemoteMetadataTask remoteTask = new RemoteMetadataTask(new RemoteMetadataTask.RemoteMetadataTaskCompletionListener()
                  {
                     @Override
                     public void onTaskComplete(DownloadResult metadata)
                     {
                        showTrackInfo(pendingItem, metadata);
                     }
                  });
                  // Recording the task lets the progress dialog's cancel listener and onDestroy
                  // cancel it.
                  metadataTask = remoteTask;
                  remoteTask.execute(new String[]{pendingItem.uri});
               }
               else
                  showTrackInfo(pendingItem, DownloadResult.empty());
            }
            else
            {
               this.pendingItem = pendingItem;

               // One completion listener serves both the asset and the ShoutcastMetadataTask
               // paths.
               ShoutcastMetadataTask.ShoutcastMetadataTaskCompletionListener listener = new ShoutcastMetadataTask.ShoutcastMetadataTaskCompletionListener()
               {
                  @Override
                  public void onTaskComplete(DownloadResult metadata)
                  {
                     showTrackInfo(pendingItem, metadata);
                  }
               };

               // Local items are read from the app's assets; other items go to
               // ShoutcastMetadataTask with their uri.
               if (pendingItem.isLocal())
               {
                  AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                  metadataTask = assetTask;

                  try
                  {
                     String filename = pendingItem.uri;
                     // The asset path is the playlist folder joined to the item URL with "/", so
                     // folder "audio" and URL "a.mp3" give "audio/a.mp3". An empty folder uses the
                     // URL alone, as does a playlist that has not arrived yet, as after a rotation.
                     String folder = playlist != null ? playlist.folder : null;

                     // The asset path is the folder and the uri joined by "/", so folder "audio"
                     // and uri "a.mp3" give "audio/a.mp3".
                     if (folder != null && !"".equals(folder))
                        filename = folder + "/" + filename;

                     // openFd throws IOException for a missing asset, which leads to the fallback
                     // below.
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                  }
                  catch (IOException exception)
                  {
                     // The fallback still opens the info dialog with just the item's title and
                     // description.
                     exception.printStackTrace();

                     metadataTask = null;
                     this.pendingItem = null;

                     if (uiHandler != null)
                        uiHandler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              // Remove the progress dialog first, or it will re-appear after the track information dialog is closed.
                              removeDialog(DIALOG_GETTING_TRACK_INFO);

                              setTrackInfo(pendingItem, DownloadResult.empty());
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(DIALOG_TRACK_INFO);
                           }
                        });
                  }
               }
               else
               {
                  ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(listener);
                  metadataTask = shoutcastTask;
                  shoutcastTask.execute(new String[]{pendingItem.uri});
               }
            }
         }
   }

   /**
    * Builds each managed dialog once; later shows reuse it until removeDialog drops it.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            LayoutInflater factory = LayoutInflater.from(this);
            // trackInfoView is kept for onPrepareDialog and onSaveInstanceState.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            // OK and cancel both clear showingTrackInfo.
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         }
         case DIALOG_GETTING_TRACK_INFO:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Cancelling the progress dialog cancels the fetch and removes the dialog, so a later
            // request builds a new one.
            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Without a running task, cancelling only dismisses the dialog.
                  if (metadataTask != null)
                  {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingItem = null;

                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            };

            progressDialog.setOnCancelListener(listener);
            dialog = progressDialog;

            break;
         }
         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Root view of the info dialog, set in onCreateDialog and read by onPrepareDialog and
    * onSaveInstanceState.
    */
   private View trackInfoView;

   // ActionBar
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflates the options menu, then shows share as an always-visible icon or removes it.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareMenuEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // The refresh item is kept only when needRefresh is set, and a refresh animation requested
      // earlier starts now.
      if (needRefresh)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         // Start the progress that was requested before the menu item existed.
         if (progressWhenReady)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The base class finishes menu setup using the same inflater.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      // Initialize the ad banner.
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      // Loads the banner again once the base class allows a delayed ad load.
      AdHelper.loadBanner(this, adLayout);
   }

   @Override
   protected void onToolbarSwatchReady(int swatchRgba, int titleRgba)
   {
      // Use the swatch color as the background of the playback controls.
      if (swatchRgba != -1)
      {
         // A swatch of -1 leaves the controls background unchanged.
         toolbarColor = swatchRgba;
         LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
         if (controlsView != null)
            controlsView.setBackgroundColor(toolbarColor);
      }

      // titleRgba drives the accent; -1 again means the toolbar theme's text color is used.
      applyThemeColors(titleRgba);
   }

        /**
         * Passes results from RemoteMetadataTask.DownloadListener to the activity; a result opens
         * the info dialog through showTrackInfo.
         */
        static final class MetadataDownloadListener implements RemoteMetadataTask.DownloadListener {
            
            MetadataDownloadListener(Audio347951 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            @Override
            public final void onResult(DownloadResult result) {
                activity.showTrackInfo(item, result);
            }

            @Override
            public final void onError(String message, int code) {
                // Only codes -3 and -1 keep message in lastHtml; any other code leaves the earlier
                // lastHtml unchanged.
                if (code == -3 || code == -1) {
                    activity.lastHtml = message;
                }
            }

            final AudioItem item;
            final Audio347951 activity;
        }

        /**
         * Fills the info fields from a TrackInfo, clears artist, album and year when it is null,
         * and shows DIALOG_TRACK_INFO.
         */
        static final class TrackInfoResultListener implements TrackInfoListener {
            
            TrackInfoResultListener(Audio347951 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            @Override
            public final void onTrackInfo(final TrackInfo trackInfo) {
                // DIALOG_GETTING_TRACK_INFO is removed, not just dismissed, so showing it again builds a fresh
                // instance.
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Clearing both marks the fetch as finished, so the progress dialog's cancel
                // listener finds no task to cancel.
                activity.metadataTask = null; activity.pendingItem = null;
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
                // Refreshes the seek bar before showing the info dialog.
                activity.updateSeekBar();
                activity.showDialog(DIALOG_TRACK_INFO);
            }

            final AudioItem item;
            final Audio347951 activity;
        }

        /**
         * Fallback that opens DIALOG_TRACK_INFO with only the item's title and description, leaving artist,
         * album, year and Shoutcast empty.
         */
        static final class ItemInfoRunnable
            implements Runnable {

            @Override
            public final void run() {
                // DIALOG_GETTING_TRACK_INFO is removed rather than dismissed so its next display starts from a new
                // instance.
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Clearing both marks the fetch as finished, as in TrackInfoResultListener.
                activity.metadataTask = null; activity.pendingItem = null;
                activity.updateSeekBar();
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

            ItemInfoRunnable(Audio347951 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            final AudioItem item;
            final Audio347951 activity;
        }

        /**
         * Failure path: drops DIALOG_GETTING_TRACK_INFO and shows a toast instead of the track-info dialog.
         */
        static final class TrackInfoFailedRunnable
            implements Runnable {

            @Override
            public final void run() {
                // Removing the progress dialog means the next info request builds a new one.
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }

            TrackInfoFailedRunnable(Audio347951 activity) {
                this.activity = activity;
            }

            final Audio347951 activity;
        }
}
