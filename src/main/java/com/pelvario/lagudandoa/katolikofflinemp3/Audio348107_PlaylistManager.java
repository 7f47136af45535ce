package com.pelvario.lagudandoa.katolikofflinemp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that manages a {@link Playlist}. Clients
 * can send commands to this IntentService with Intents, and the responses are
 * delivered as broadcasts. Static methods give access to the current
 * {@link Playlist} and to the status of the most recent operation, which is
 * kept in {@link SharedPreferences}.
 * <p/>
 * <p>Clients can receive responses to the load, expand and save actions by
 * registering receivers. Alternatively, clients can query the updated status
 * of these actions.</p>
 */
public class Audio348107_PlaylistManager extends IntentService 
{
	/**
	 * Static, so the current playlist outlives each service instance and is shared with callers of
	 * getPlaylist and setPlaylist for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
    private static final String ACTION_BASE = "com.pelvario.lagudandoa.katolikofflinemp3.Audio348107.PlaylistManager";

    /**
     * Extra to hold the filename to load or save a playlist into.
     */
    public static final String EXTRA_FILENAME =
            "com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME";
    /**
     * Extra to keep the resource id of the string array of track files when
     * expanding playlists.
     */
    public static final String EXTRA_FILES_RES_ID = 
			"com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra to keep the resource id of the string array of track titles when
     * expanding playlists.
     */
    public static final String EXTRA_TITLES_RES_ID = 
			"com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra to keep the resource id of the string array of track descriptions
     * when expanding playlists.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra to keep the resource id of the string array of track types when
     * expanding playlists.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra to specify whether to save a newly-expanded playlist to the file
     * given in {@link #EXTRA_FILENAME}. An empty filename means no saving.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra to specify the maximum age (in milliseconds) of a playlist before
	 * it is declared stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Extra to specify a status word to identify a playlist manager status.
	 * This extra is provided to broadcasts.
	 */
	private static final String EXTRA_STATUS =
			"com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.STATUS";
	/**
	 * Extra to specify the ID of a playlist. This extra is provided to
	 * broadcast receivers notifying them that a new playlist has been
	 * expanded, or that a playlist could not be expanded.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcasts that a playlist has been successfully loaded from storage.
     * This broadcast has an extra representing the filename the playlist was
     * loaded from.
     */
    public final static String BROADCAST_PLAYLIST_LOADED =
            "com.pelvario.lagudandoa.katolikofflinemp3.Audio348107.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcasts that a playlist could not be loaded from data storage - has
     * the {@link #EXTRA_FILENAME} and the {@link #EXTRA_STATUS} extras.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.pelvario.lagudandoa.katolikofflinemp3.Audio348107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcasts that a playlist has been successfully expanded. If the
     * playlist is subsequently saved, a different broadcast is provided.
     * This broadcast has an extra representing the ID of the expanded playlist.
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.pelvario.lagudandoa.katolikofflinemp3.Audio348107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcasts that a playlist has been successfully saved.
     * This broadcast has an extra representing the filename used to save the
     * playlist.
     */
    public final static String BROADCAST_PLAYLIST_SAVED =
            "com.pelvario.lagudandoa.katolikofflinemp3.Audio348107.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcasts that an action could not be completed. It has the
     * {@link #EXTRA_STATUS} extra with the failure status, and optionally the
     * {@link #EXTRA_FILENAME} extra with the filename of the playlist and the
     * {@link #EXTRA_PLAYLIST_ID} extra with the ID of the playlist.
     */
    public final static String BROADCAST_ERROR =
            "com.pelvario.lagudandoa.katolikofflinemp3.Audio348107.PlaylistManager.broadcast.ERROR";

    public Audio348107_PlaylistManager() 
    {
		// The string names the worker thread that runs onHandleIntent.
		super("Audio348107_PlaylistManager");
	}
    
    /*---------------- Statuses of playlist manager and service --------------*/

    /**
     * Gets the most-recent playlist manager status from the operation that was
     * most recently in operation.
     * 
     * @param context a ContextWrapper that has access to {@link
     *     SharedPreferences} to retrieve the status
     * @return may return an {@link PlaylistStatus#UNKNOWN} status if no status
     *     is found
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences settings = context.getSharedPreferences(
    			"com.pelvario.lagudandoa.katolikofflinemp3.Audio348107.PlaylistManager",
    			ContextWrapper.MODE_PRIVATE);
    	if(settings != null && settings.contains("STATUS")) {
    		String statusName = settings.getString(
        			"STATUS", 
        			PlaylistStatus.UNKNOWN.name());
    		// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
    		// constant.
    		result = PlaylistStatus.valueOf(statusName);
    	}
    	
    	return result;
    }

    /*------------------------------ Playlists -------------------------------*/

    /**
     * Gets the {@link Playlist} manager's current {@link Playlist}.
     * 
     * @return the playlist most recently used in {@link #setPlaylist}
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the {@link Playlist} manager's current {@link Playlist}.
     * 
     * @param playlist to serve as a launching point.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Loads a {@link Playlist} from the given {@link Playlist} file.
     * 
     * @param file to load the playlist from
     * @param timeToLive to specify how old a read playlist is permitted to be
     *     before it is declared stale
     * @return a {@link Playlist} from the given file, or {@code null} if it
     *     could not be loaded or is stale
     */
    private Playlist loadPlaylist(String file, long timeToLive) {
    	Playlist result = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The clock is read before open, so age is measured from when the load started,
				// not from when the file finished opening.
				long timeStamp = System.currentTimeMillis();
				storage.load(this, file);
				// If open ends cancelled or failed without throwing, the status is ERROR_LOADING
				// and null is returned; the caller reports a cancelled load as CANCELLED_LOADING.
				if(!storage.isCancelled() && !storage.isStopped()) {
					long age = timeStamp - storage.timestamp;
					// A timeToLive of zero or less turns off the staleness check. A negative age,
					// meaning a stored timestamp in the future, counts as stale. With timeToLive
					// 86400000 and a timestamp 1000 ms before the load, age is 1000 and the
					// playlist is fresh.
					if(timeToLive <= 0 || (age >= 0 && age <= timeToLive)) {
						result = storage.load(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }

		return result;
	}

	/**
	 * Saves the given {@link Playlist} to the given file path.
	 * 
	 * @param playlist to be saved
	 * @param filename saving path
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean finished = false;
		
		// A null playlist or a null or empty filename skips the save and falls through to the
		// ERROR_SAVING broadcast.
		if(playlist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			
			if(storage == null) {
				return;
			}
			try {
			    storage.save(this, filename);
			    finished = true;
			    setStatus(PlaylistStatus.SAVED);
			} catch(IOException ioe) {
				// An IOException leaves finished false, so the error branch below sets
				// ERROR_SAVING.
				ioe.printStackTrace();
			}
		}

		// Sends a broadcast notifying completion or error
		if(finished) {
			Intent localIntent = new Intent();
		    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    localIntent.putExtra(EXTRA_FILENAME, filename);
		    sendBroadcast(localIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /*-------------------------- Statuses and errors -------------------------*/

	/**
	 * Sets the current {@link PlaylistStatus} of the playlist manager and
	 * records it in {@link #status} and in the {@link SharedPreferences}.
	 * 
	 * @param newStatus to be set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(
				"com.pelvario.lagudandoa.katolikofflinemp3.Audio348107.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		
    	if (settings != null) {
    		SharedPreferences.Editor prefEditor = settings.edit();
    		if (prefEditor != null) {
    			prefEditor.putString(
    					"STATUS", 
    					newStatus.name());
    			// commit writes synchronously, so readStatus called from another thread sees the
    			// new status as soon as setStatus returns.
    			prefEditor.commit();
    		}
    	}
	}

	/**
	 * Broadcasts an error specifying the playlist with the given {@code file}
	 * or the playlist with the specified {@code playlistID}.
	 * 
	 * @param file of the playlist
	 * @param playlistID of the playlist
	 */
	private void broadcastError(String file, String playlistID)
	{
    	//--------- Broadcast an error message ----------
		Intent localIntent = new Intent();
	    localIntent.setAction(BROADCAST_ERROR);
	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status field is reported as it stands, so callers must call setStatus before
	    // broadcastError.
	    localIntent.putExtra(EXTRA_STATUS, status.name());
	    if(file != null) {
	    	localIntent.putExtra(EXTRA_FILENAME, file);
	    }
	    if(playlistID != null) {
	    	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
	    }
	    this.sendBroadcast(localIntent);
	}

    /**
     * Gets whether the {@link Playlist} manager is operating on its expansion.
     * 
     * @param context with access to {@link SharedPreferences}
     * @return true if the operating on its expansion
     */
    static boolean isExpanding(ContextWrapper context) 
    {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether the {@link Playlist} manager is operating a load.
     * 
     * @param context with access to {@link SharedPreferences}
     * @return true if loading or expanding
     */
    static boolean isLoading(ContextWrapper context) 
    {
        PlaylistStatus state = readStatus(context);
        return (state == PlaylistStatus.LOADING || 
        			state == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Gets whether the {@link Playlist} manager is operating a save.
     * 
     * @param context with access to {@link SharedPreferences}
     * @return true if saving or expanding
     */
    static boolean isSaving(ContextWrapper context) 
    {
        PlaylistStatus state = readStatus(context);
        return (state == PlaylistStatus.SAVING || 
        			state == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() 
    {
    	// While SAVING, the loader is not flagged for cancellation, so a save in progress is left
    	// to finish.
    	if(status != PlaylistStatus.SAVING) {
    		if(storage != null && 
    				(storage.isLoading() || storage.isWorking())) {
    			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    		
		if(expander != null && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
    }

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) 
	{
		if(intent != null) 
		{
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because IntentService runs queued intents
			// one at a time on its worker, so a cancel handled in onHandleIntent would only run
			// after the work it should stop. The cancelled flag is never reset, so it holds for
			// the rest of this instance's life.
			if((ACTION_BASE + ".action.CANCEL").equals(action))
			{
	            cancelled = true;
				
	        	// Flags to cancel outstanding load or expand
	    		if(storage != null) {
	    			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if(expander != null) {
	    			expander.cancel();
	    		}

				stopSelf();
			}
		}
		// This also queues the CANCEL intent, so onHandleIntent later receives it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, 
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		/*---------------------------------------------------------------------
    	 * Gets data from the incoming Intent
    	 *---------------------------------------------------------------------
    	 */
		if (intent != null) 
		{
			final String action = intent.getAction();
			if((ACTION_BASE + ".action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String file = intent.getStringExtra(EXTRA_FILENAME);				
				// If the extra is absent, the default maximum age is 86400000 ms, which is 24
				// hours.
				long timeToLive = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						86400000L);

				if(file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} else {
					Playlist playlist = loadPlaylist(file, timeToLive);

			    	// Cancellation is checked before the null result, so a cancelled load is
			    	// reported as CANCELLED_LOADING rather than as not loaded.
			    	if (cancelled ||
							(storage != null && storage.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
				    } else if(playlist == null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, file);
						sendBroadcast(localIntent);						
					} else if(playlist != null) {
						setPlaylist(playlist);

						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);

						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_FILENAME, file);
						sendBroadcast(localIntent);						
					}
				}
			} else if((ACTION_BASE + ".action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the current playlist, so a LOAD or setPlaylist must come first.
				// Otherwise it reports ERROR_EXPANDING.
				Playlist inputPlaylist = getPlaylist();
				if(inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistID = inputPlaylist.id;

				// A missing resource-id extra gives 0, and getStringArray rejects 0 with
				// Resources.NotFoundException.
				int trackFilesResourceId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int trackTitlesResourceId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int trackDescriptionsResourceId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String file = intent.getStringExtra(EXTRA_FILENAME);				
				// A null filename passes this test, so saving then depends only on the boolean
				// extra. savePlaylist then rejects the null name and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(file) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
								false);
				
				Playlist playlist = null;
				if (cancelled)  {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, 
							inputPlaylist.id);
					return;
				} else {
			    	playlist = inputPlaylist;
			    	if(playlist != null) {
			        	Resources res = getResources();
			        	if(res != null) {
							// The expander is seeded with the existing id and name, and the other
							// metadata is copied below, so the built playlist keeps the same
							// identity.
							expander = new Playlist.PlaylistExpander(
		        					playlist.id,
		        					playlist.name);
							if (expander != null) {
								String[] trackFiles =
										res.getStringArray(trackFilesResourceId);
								String[] trackTitles =
										res.getStringArray(trackTitlesResourceId);
								String[] trackDescriptions =
										res.getStringArray(trackDescriptionsResourceId);
								String[] trackTypes =
										res.getStringArray(trackTypesResourceId);
								/*
								 * Transfers the details of the playlist to the
								 * playlist expander
								 */
								expander.description =
										playlist.description;
								expander.author =
										playlist.author;
								expander.version =
										playlist.version;
								expander.artwork =
										playlist.artwork;
								
								/* Starts expanding */
								playlist = expander.expand(trackFiles, trackTitles, trackDescriptions,
										trackTypes).build();
							} else {
								playlist = null;
							}
			        	} else {
			        		playlist = null;
			        	}
			    	}
				}

				// Cancellation is checked before the result, so an expansion cancelled mid-build
				// is reported as cancelled even if build returned a playlist.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
			    } else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

			    	if(playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers
						// calling getPlaylist see the expanded one.
						setPlaylist(playlist);
				    	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(localIntent);						
			    	}
			    	
			    	// The EXPANDED broadcast is always sent first. A save then adds a separate
			    	// SAVED or ERROR broadcast.
			    	if(saveAfterExpanding) {
						savePlaylist(playlist, file);
			    	}
			    } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
			    }
			} else if ((ACTION_BASE + ".action.SAVE").equals(action)) 
			{
				// SAVING is set before the current playlist is checked, so a null playlist still
				// moves the status through SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if((ACTION_BASE + ".action.CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
}
