/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a stored playlist
 * and rejects it when it is older than a max age. EXPAND builds a fuller playlist from the current
 * one plus four string-array resources, and SAVE writes the current playlist to a file. Results go
 * out as broadcasts, and a loaded or expanded playlist becomes the static current playlist that
 * other code reads through getCurrentPlaylist. Status is recorded both in memory and in private
 * SharedPreferences, so static helpers such as isLoading can answer from any context. A CANCEL
 * intent acts in onStartCommand on the main thread, marking the loader and expander cancelled
 * while a job runs.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelvario.lagudandoa.katolikofflinemp3.Playlist.PlaylistExpander;
import com.pelvario.lagudandoa.katolikofflinemp3.Playlist.PlaylistLoader;
import com.pelvario.lagudandoa.katolikofflinemp3.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled in arrival order, so a SAVE queued after a LOAD sees the current playlist as
 * that LOAD left it.
 */
public class Audio347951_PlaylistManager extends IntentService
{

    /**
     * The name passed to super names the worker thread. Status starts as UNKNOWN in memory only,
     * and the stored value keeps whatever an earlier setStatus wrote.
     */
    public Audio347951_PlaylistManager()
    {
        super("Audio347951_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Static so other components can read the playlist published by the last successful LOAD or
     * EXPAND without binding to the service. It is null until one succeeds or setCurrentPlaylist
     * is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads, no cancel or stop happened, and the stored
     * timestamp is within maxAgeMillisecs. Otherwise it returns null and leaves the reason in
     * status. A maxAgeMillisecs of zero or less turns the age check off. Example: with the default
     * 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds the limit, status
     * becomes STALE and no playlist is built.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // now is taken before the file is read, so time spent loading does not add to the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null with ERROR_LOADING; the caller reports a
                // cancelled load as CANCELLED_LOADING.
                if(!loader.isCancelled() && !loader.isStopped())
                {
                    // age of the stored playlist; a negative age means the clock went backwards
                    long age = now - loader.timestamp;
                    if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        // The second load overload produces the Playlist, and it runs only after
                        // the age check passes.
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                // A missing file is told apart from other read errors so receivers can see
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, from any instance or component, and gives
     * UNKNOWN when nothing was ever stored. The stored string must be a PlaylistStatus name, since
     * valueOf throws for any other; setStatus only writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if(settings != null && settings.contains("STATUS"))
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too; an EXPAND can go on
     * to save when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code supply the input for an EXPAND or SAVE intent without a prior LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename and an empty filename all skip the write and report
     * ERROR_SAVING with a broadcast, and an IOException from the write ends the same way. Only a
     * completed write sets SAVED and sends PLAYLIST_SAVED with the filename, returning early so
     * the error path is skipped.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set before the write because onDestroy skips cancelling the loader while
            // the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL during the save reaches this loader rather
            // than one from an earlier load.
            loader = new PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // commit() writes synchronously, so readStatus sees the new value as soon as this returns.
        // The in-memory copy feeds broadcastError.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS comes from the in-memory status, so each caller sets the error status first. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A load or work still in progress is marked CANCELLED unless a save is under way.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isWorking()))
            loader.state = LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is stored before the extras are checked, so isLoading reports true for the
            // whole job.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME");
            // The default max age is 86,400,000 ms, which is 24 hours.
            long maxAge = intent.getLongExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else
            {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over a result: even a playlist that loaded is dropped when the
                // cancelled flag, the loader or an expander left from an earlier EXPAND reports a
                // cancel.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so receivers calling
                        // getCurrentPlaylist see the new playlist. Status stays FRESH, as
                        // loadPlaylist set it.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                } else
                {
                    // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedIntent);
                }
            }
        } else
        if("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever LOAD or setCurrentPlaylist last published. With none, it
            // reports ERROR_EXPANDING with neither a filename nor an id.
            Playlist inputPlaylist = currentPlaylist;
            if(inputPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else
            {
                // The id is kept before expanding so error broadcasts can name the input playlist.
                String playlistId = inputPlaylist.id;
                // Each of the four ids defaults to 0 when absent, and each must name a
                // string-array resource for getStringArray to succeed.
                int filesResId = intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME");
                // A missing filename still passes the empty-string check, so the save is attempted
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before this point stops the job before any resources are
                // read.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else
                if(inputPlaylist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        expander = new PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                        if(expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = inputPlaylist.description;
                            expander.artwork = inputPlaylist.artwork;
                            expander.author = inputPlaylist.author;
                            expander.version = inputPlaylist.version;
                            // expand and build run on this worker thread, and a CANCEL on the main
                            // thread can mark the expander cancelled meanwhile, which the next
                            // check catches.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion discards the result even when build returned a
                // playlist.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if(expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    if(expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // a later SAVE or getCurrentPlaylist sees it.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(expandedIntent);
                    }
                    // The optional save runs after the broadcast and moves the status on from
                    // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else
        if("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves the shared current playlist; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME"));
        } else
        if("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * onStartCommand runs on the main thread while onHandleIntent may be busy on the worker, so
     * CANCEL acts here at once instead of waiting in the queue. The CANCEL intent is still passed
     * to super and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives each service instance and is shared with the static accessors for as
     * long as the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are shared between the main thread, which runs onStartCommand and
     * onDestroy, and the worker thread, which runs onHandleIntent.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    private volatile PlaylistStatus status;
}
