/*
 * A background IntentService that loads a stored playlist, expands the current playlist from
 * string-array resources, and saves playlists to files. Each operation arrives as an action Intent
 * and runs on the IntentService worker thread through onHandleIntent. Results are published as
 * broadcasts, and the resulting playlist is kept in a static field that outlives the service
 * instance. Every state change goes through updateStatus, which also writes the status to private
 * SharedPreferences, so other components can poll it through readStatus and its helpers without
 * binding to the service. A CANCEL action is caught in onStartCommand on the main thread, so it
 * can take effect while another intent is still being handled.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio347949_PlaylistManager extends IntentService {
  /** Set once a cancel action has been received. */
  private volatile boolean cancelled;
  /**
   * Volatile because it is written on the worker thread and read in onDestroy on the main thread;
   * broadcastError and the NOT_LOADED broadcast report its current name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile for the same reason: onStartCommand and onDestroy mark these cancelled from the main
   * thread while onHandleIntent uses them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Currently loaded playlist.
   */
  private static Playlist currentPlaylist;
  
  public Audio347949_PlaylistManager() {
    super("Audio347949_PlaylistManager");
  }
  
  /**
   * Load a stored playlist.
   * 
   * @param filename name of the file to load
   * @param timeLimit maximum age of the stored playlist in milliseconds, zero or less for no limit
   */
  private Playlist loadPlaylist(final String filename, final long timeLimit) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long start = System.currentTimeMillis();
        loader.load(this, filename);
        // This returns null with ERROR_LOADING; the caller reports a cancelled load as
        // CANCELLED_LOADING.
        if (loader.isCancelled() || loader.isStopped()) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        
        // Age of the stored playlist when loading started, in the same units as timeLimit. A
        // negative age fails the check below unless there is no limit.
        final long time = start - loader.timestamp;
        // Example with the default 86400000 ms (24 h) from LOAD: a file saved 2 hours before start
        // is FRESH, and one saved 25 hours before is STALE and yields null.
        if (timeLimit <= 0 || (time >= 0 && time <= timeLimit)) {
          playlist = loader.load(this);
          updateStatus(PlaylistStatus.FRESH);
        }
        else {
          // Too old
          updateStatus(PlaylistStatus.STALE);
          playlist = null;
        }
      }
      catch (FileNotFoundException e) {
        // Reported as NOT_FOUND so that receivers of PLAYLIST_NOT_LOADED can tell a missing file
        // from a read failure.
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist, a null filename or an empty filename skips the save and falls through to
    // ERROR_SAVING and an ERROR broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      updateStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        
        // Send the PLAYLIST_SAVED broadcast.
        final Intent savedIntent = new Intent();
        savedIntent.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(savedIntent);
        
        // Returns early so that a successful save never reaches the error path; an IOException
        // falls through to it.
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The STATUS extra is taken from the current field, so callers set the error status with
   * updateStatus before calling this.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      errorIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorIntent);
  }
  
  private void updateStatus(final PlaylistStatus status) {
    this.status = status;
    
    // Store the new status
    final SharedPreferences settings = getSharedPreferences("com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager", ContextWrapper.MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so by the time a broadcast goes out, readStatus in a
        // receiver already sees the new status.
        editor.commit();
      }
    }
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static PlaylistStatus readStatus(final ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Return the last known status of the playlist loader
    final SharedPreferences settings = ctx.getSharedPreferences("com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager", ContextWrapper.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      // The stored name must match a PlaylistStatus constant, otherwise valueOf throws
      // IllegalArgumentException.
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isLoading(final ContextWrapper ctx) {
    final PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding(final ContextWrapper ctx) {
    final PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(final ContextWrapper ctx) {
    final PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  @Override
  public void onDestroy() {
    // Don't interrupt a save in progress.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null && (this.loader.isLoading() || this.loader.isWorking())) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }
    
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread before the intent is queued, which is what lets CANCEL reach a
    // loader or expander that is busy in onHandleIntent.
    if (intent != null) {
      if ("com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        this.cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stop the service immediately.
        stopSelf();
      }
    }
    // CANCEL is still passed on and queued, but onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Operation entry point.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.action.LOAD".equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME");
        // With no MAX_AGE extra, stored playlists older than one day count as stale; a value of 0
        // or less disables the age check.
        final long maxAge = intent.getLongExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist = null;
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAge);
        }
        else {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Cancellation is checked after loading, so even a fully loaded playlist is dropped and
        // currentPlaylist is left unchanged.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        if (playlist != null) {
          // Send the LOADED broadcast.
          if (playlist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast is sent, so receivers can fetch the result through
            // getCurrentPlaylist.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(loadedIntent);
          }
        }
        else {
          // Send the NOT_LOADED broadcast.
          final Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells receivers why loading failed: NOT_FOUND, STALE or ERROR_LOADING.
          notLoadedIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(notLoadedIntent);
        }
      }
      else if ("com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.action.EXPAND".equals(action)) {
        // EXPAND works on whatever LOAD or setCurrentPlaylist last stored in currentPlaylist.
        updateStatus(PlaylistStatus.EXPANDING);
        final Playlist inputPlaylist = currentPlaylist;
        Playlist expandedPlaylist = null;
        if (inputPlaylist != null) {
          final String playlistId = inputPlaylist.id;
          // Each of the four ids must name a string-array resource, because getStringArray with
          // the default 0, or any missing id, throws Resources.NotFoundException.
          final int filesResId = intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME");
          // A null filename passes this check. If SAVE_AFTER_EXPANDING is set, savePlaylist then
          // reports ERROR_SAVING after the EXPANDED broadcast.
          final boolean saveAfter = !"".equals(filename)
              && intent.getBooleanExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          final Resources res;
          String[] files, titles, descriptions, trackTypes;
          
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, inputPlaylist.id);
            return;
          }
          else if (inputPlaylist != null && (res = getResources()) != null ) {
            // Metadata is copied from the input playlist, and only the track arrays come from
            // resources.
            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
            if (expander != null) {
              files = res.getStringArray(filesResId);
              titles = res.getStringArray(titlesResId);
              descriptions = res.getStringArray(descriptionsResId);
              trackTypes = res.getStringArray(trackTypesResId);
              expander.description = inputPlaylist.description;
              expander.artwork = inputPlaylist.artwork;
              expander.author = inputPlaylist.author;
              expander.version = inputPlaylist.version;
              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
          
          // Cancellation takes priority over a built result, so a cancelled expansion never
          // replaces currentPlaylist.
          if (expander != null && expander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            updateStatus(PlaylistStatus.EXPANDED);
            // Send the EXPANDED broadcast.
            if (expandedPlaylist != null) {
              final Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            
            // The save runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfter) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // currentPlaylist is null.
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING. A null currentPlaylist,
        // or a missing or empty filename, leads to ERROR_SAVING.
        updateStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist,
            intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.pelvario.lagudandoa.katolikofflinemp3.Audio347949.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }
}
