/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a broadcast carrying the filename, playlist ID or status. Every
 * state change goes through setStatus, which keeps it in a field and in a private
 * SharedPreferences file so other components can poll it through readStatus and the is... helpers.
 * The static currentPlaylist is read by the expand and save actions and replaced by successful
 * loads and expands. A cancel intent is acted on in onStartCommand, ahead of the queue, by
 * flagging the running loader or expander.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, saves or expands playlists in a background thread.
 */
public class Audio347952_PlaylistManager extends IntentService {

	public Audio347952_PlaylistManager() {
		super("Audio347952_PlaylistManager");
	}

	/**
	 * Actions and broadcasts are prefixed with PACKAGE_NAME, but extras use the shorter
	 * EXTRA_PACKAGE_NAME, so any sender or receiver must match these exact strings rather than one
	 * common prefix.
	 */
	private static final String
	PACKAGE_NAME                      = "com.pelvario.lagudandoa.katolikofflinemp3.Audio347952",
	EXTRA_PACKAGE_NAME                = "com.pelvario.lagudandoa.katolikofflinemp3",
	ACTION_LOAD_PLAYLIST              = PACKAGE_NAME + ".PlaylistManager.action.LOAD",
	ACTION_CANCEL                     = PACKAGE_NAME + ".PlaylistManager.action.CANCEL",
	ACTION_SAVE_PLAYLIST              = PACKAGE_NAME + ".PlaylistManager.action.SAVE",
	ACTION_EXPAND_PLAYLIST            = PACKAGE_NAME + ".PlaylistManager.action.EXPAND",
	BROADCAST_PLAYLIST_LOADED         = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED     = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_SAVED          = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED",
	BROADCAST_PLAYLIST_EXPANDED       = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_ERROR          = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR",

	EXTRA_PLAYLIST_FILENAME           = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME",
	EXTRA_PLAYLIST_ID                 = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_PLAYLIST_FILES_RES_ID       = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID",
	EXTRA_PLAYLIST_TITLES_RES_ID      = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_PLAYLIST_TRACK_TYPES_RES_ID  = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_PLAYLIST_STATUS             = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.STATUS",
	EXTRA_PLAYLIST_MAX_AGE_MILLISECS  = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	PLAYLIST_PREFERENCES_FILENAME = PACKAGE_NAME + ".PlaylistManager",
	SHARED_PREF_STATUS = "STATUS"
	;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader    loader;
	private volatile Playlist.PlaylistExpander  expander;
	/**
	 * Static, so the playlist outlives this service instance and stays visible to other classes
	 * between requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only ever set to true, so once cancelled, every later load or expand handled by this
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Get the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Load the given file into a Playlist object. To see if the Playlist loaded or not,
	 * check <code>this.status</code>.
	 * @param filename Loads the given playlist file.
	 * @param maxAgeMillisecs If the given playlist file is too old, don't load it.
	 * @return The Playlist just loaded (or null if file was too old or otherwise unable to be loaded).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		loader = new Playlist.PlaylistLoader();

		Playlist p = null;

		if( loader != null ) {
			try {
				// Taken before loading, so time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();

				// This call must run before loader.timestamp is read; the second load call, which
				// builds the Playlist, is made only once the age check passes.
				loader.load(this, filename);
				// If opening failed or was cancelled without an exception, status is ERROR_LOADING
				// and null is returned; the caller reports a cancelled load as CANCELLED_LOADING.
				if ( !loader.isCancelled() && !loader.isStopped() ) {
					long age = now - loader.timestamp;
					// A non-positive maxAgeMillisecs disables the check, and a negative age
					// (timestamp later than now) counts as stale; e.g. with a one-day limit of
					// 86,400,000 ms, an age of 90,000,000 ms gives STALE and null.
					if( maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs) ) {
						p = loader.load(this);

						setStatus(PlaylistStatus.FRESH);
					} else setStatus(PlaylistStatus.STALE);
				} else setStatus(PlaylistStatus.ERROR_LOADING);

			} catch( FileNotFoundException e ) {
				// Caught before IOException, so a missing file is reported as NOT_FOUND rather
				// than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch( IOException e ) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}




	/**
	 * Check what the playlist manager is doing (if anything) in another thread.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFERENCES_FILENAME, ContextWrapper.MODE_PRIVATE);
		if( prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			// A stored value always wins over the UNKNOWN default here, since contains() was
			// checked first.
			currentStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}


	/**
	 * Sets the current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Saves the given playlist object.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Empty or null input is reported without touching the loader, so a previous loader stays
		// in place for onDestroy to inspect.
		if( playlist == null || filename == null || "".equals(filename) ) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);


			// Replacing the loader means onDestroy checks this save loader rather than any earlier
			// load.
			loader = new Playlist.PlaylistLoader(playlist);
			if( loader != null ) {
				try {
					loader.save(this, filename);


					setStatus(PlaylistStatus.SAVED);

					// Broadcast that playlist was saved
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					sendBroadcast(intent);

					// Returning here skips the error path below, which is reached only when save
					// throws.
					return;
				} catch( IOException e ) {
					e.printStackTrace();
				}

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCES_FILENAME, ContextWrapper.MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				// commit() writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}


	/**
	 * Broadcasts the current playlist status when loading, saving or expanding
	 * fails or is cancelled.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status comes from the field, so each caller sets the failure status before calling
		// this.
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

// Presentation status methods
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An expand makes both isLoading and isSaving return true.
		return ( (status == PlaylistStatus.LOADING) || 
				 (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.SAVING) || 
				 (status == PlaylistStatus.EXPANDING));
	}

// IntentService overrides
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// If this task isn't currently saving (which we don't want to cancel),
		// and it isn't done loading, then cancel it.
		if(status != PlaylistStatus.SAVING && 
				loader != null && ( loader.isWorking() || loader.isLoading() ) ) {

			// A running save is left alone; only a loader still working or loading is flagged
			// cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if( expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {

		if(intent != null) {
			String action = intent.getAction();

			if( ACTION_LOAD_PLAYLIST.equals(action) ) {

				setStatus( PlaylistStatus.LOADING );

				// Get filename
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Defaults to 86,400,000 ms (24 × 3,600,000), one day; the product fits in an int.
				long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, (3600000*24));

				if(filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist p = loadPlaylist(filename, maxAge);					

					// Checked after loading finishes, so a cancel arriving mid-load overrides
					// whatever status loadPlaylist set.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (p != null) {

						// Broadcast message saying we loaded a playlist
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful, uncancelled load replaces the shared playlist.
						currentPlaylist = p;

						newIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

						sendBroadcast(newIntent);

					} else {
						// Broadcast message saying we did not load a playlist
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent is STALE, NOT_FOUND or ERROR_LOADING.
						newIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						newIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

						sendBroadcast(newIntent);
					}
				}


			} else if( ACTION_EXPAND_PLAYLIST.equals(action) ) {

				setStatus( PlaylistStatus.EXPANDING );

				Playlist p = null;

				Playlist playlist = currentPlaylist;
				String playlistID = null;

				if( playlist != null ) {
					playlistID = playlist.id;

					// Get the Android resource IDs for all the files
					int fileRes = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
					int titleRes = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					int descRes = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					int trackTypeRes = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING for
					// it.
					boolean saveAfterExpanding = (("".equals(filename) == false) && 
							intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING,false));


					// If it has been cancelled, don't expand
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if( playlist != null ) {
						Resources res = getResources();

						if( res != null ) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null) {
								String[] files = res.getStringArray(fileRes);
								String[] titles = res.getStringArray(titleRes);
								String[] descs = res.getStringArray(descRes);
								String[] trackTypes = res.getStringArray(trackTypeRes);

								// Copies playback position and modes so the expanded playlist
								// resumes where the current one was.
								expander.currentTrack = playlist.currentTrack;
								expander.shuffleMode = playlist.shuffleMode;
								expander.currentPosition = playlist.currentPosition;
								expander.repeatMode = playlist.repeatMode;

								// Each resource ID defaults to 0 when its extra is missing.
								p = expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}

					// A cancel during expand() is reported as cancelled even when a playlist was
					// built.
					if(expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}

					if( p != null ) {
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast that playlist was expanded
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;

						newIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						sendBroadcast(newIntent);

						if( saveAfterExpanding ) {
							// Saving happens after the EXPANDED broadcast, so receivers see the
							// expand before any SAVED or error broadcast.
							savePlaylist(p, filename);
						}
					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ( ACTION_SAVE_PLAYLIST.equals(action) ) {

				// Set here before savePlaylist so readStatus shows SAVING even if the save fails
				// at once.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			} else if ( ACTION_CANCEL.equals(action) ) {

				// Nothing to be done here; cancelling is handled in onStartCommand().
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();

			// Highest priority is to cancel this service
			if( ACTION_CANCEL.equals(action) ) {
				// onStartCommand runs on the main thread as each intent arrives, while
				// onHandleIntent handles queued intents one by one, so cancelling here can reach
				// work already running.
				cancelled = true;
				if( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if( expander != null) expander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still passed on and later reaches the empty cancel branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	
}
