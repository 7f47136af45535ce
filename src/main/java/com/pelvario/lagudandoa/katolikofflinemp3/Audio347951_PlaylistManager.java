package com.pelvario.lagudandoa.katolikofflinemp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.pelvario.lagudandoa.katolikofflinemp3.Playlist.PlaylistExpander;
import com.pelvario.lagudandoa.katolikofflinemp3.Playlist.PlaylistLoader;
import com.pelvario.lagudandoa.katolikofflinemp3.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * results by broadcast. CANCEL is acted on in onStartCommand on the main thread, so it takes
 * effect while a long request is still running. The volatile fields carry that state across the
 * two threads.
 */
public class Audio347951_PlaylistManager extends IntentService
{

    public Audio347951_PlaylistManager()
    {
        // The name labels the worker thread. status starts as UNKNOWN in memory only; the stored
        // value is untouched until setStatus runs.
        super("Audio347951_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * currentPlaylist is static, so it outlives each service instance and is shared with every
     * caller in the process.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        playlistFile = new PlaylistLoader();
        if(playlistFile != null)
        {
            try
            {
                long l1 = System.currentTimeMillis();
                playlistFile.load(this, s);
                // A cancelled or failed load returns null with ERROR_LOADING; the caller reports a
                // cancelled load as CANCELLED_LOADING.
                if(!playlistFile.isCancelled() && !playlistFile.isStopped())
                {
                    // age of the stored playlist; a negative age means the clock went backwards
                    long l2 = l1 - playlistFile.timestamp;
                    // A max age of 0 or less disables the check. With the default 86,400,000 ms, a
                    // file saved 90,000,000 ms ago is STALE and is not built.
                    if(l > 0L && (l2 < 0L || l2 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = playlistFile.load(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a ContextWrapper can poll it.
     * valueOf throws if the stored name is no longer a PlaylistStatus constant, so renaming
     * constants breaks values already stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager", 0);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String s)
    {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
        // broadcast, as does an IOException from save.
        if(playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistLoader(playlist);
            if(playlistFile == null)
                return;
            IOException ioexception;
            try
            {
                playlistFile.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                android.content.Intent intent = new Intent();
                intent.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", s);
                // Successful saves end here; only the failure paths fall through to the error
                // broadcast below.
                sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception1)
            {
                ioexception = ioexception1;
            }
            ioexception.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        // commit() writes synchronously, so getStatus sees the new value as soon as this returns.
        // The in-memory copy feeds broadcastError.
        status = playliststatus;
        android.content.SharedPreferences sharedpreferences = getSharedPreferences("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager", 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // STATUS is always sent; FILENAME and PLAYLIST_ID are sent only when known.
        intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.STATUS", status.name());
        if(s != null)
            intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", s);
        if(s1 != null)
            intent.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.PLAYLIST_ID", s1);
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
        // While SAVING, the loader's state is left alone so a save in progress is not marked
        // cancelled.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isWorking()))
            playlistFile.state = LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String s = intent.getAction();
        if("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.action.LOAD".equals(s))
        {
            setStatus(PlaylistStatus.LOADING);
            String s4 = intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME");
            // The default max age 0x5265c00 is 86,400,000 ms, which is 24 hours.
            long l = intent.getLongExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(s4 == null || "".equals(s4))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s4, null);
            } else
            {
                Playlist playlist = loadPlaylist(s4, l);
                // Cancellation is checked after loading and wins over a loaded playlist, which is
                // then dropped.
                if(cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s4, null);
                } else
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        android.content.Intent intent3 = new Intent();
                        intent3.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced before the broadcast so receivers calling
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        intent3.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", s4);
                        sendBroadcast(intent3);
                    }
                } else
                {
                    // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    android.content.Intent intent2 = new Intent();
                    intent2.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.STATUS", status.name());
                    intent2.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME", s4);
                    sendBroadcast(intent2);
                }
            }
        } else
        if("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.action.EXPAND".equals(s))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist1 = currentPlaylist;
            if(playlist1 == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else
            {
                // The id is kept before expanding so error broadcasts name the playlist that was
                // expanded, not its replacement.
                String s3 = playlist1.id;
                // Each resource id must name a string array; getStringArray throws
                // Resources.NotFoundException for an id such as the default 0.
                int i = intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILES_RES_ID", 0);
                int j = intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                int k = intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int i1 = intent.getIntExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String s5 = intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                boolean flag = !"".equals(s5) && intent.getBooleanExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist2 = null;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist1.id);
                    return;
                } else
                if(playlist1 != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        expander = new PlaylistExpander(playlist1.id, playlist1.name);
                        if(expander != null)
                        {
                            String as[] = resources.getStringArray(i);
                            String as1[] = resources.getStringArray(j);
                            String as2[] = resources.getStringArray(k);
                            String as3[] = resources.getStringArray(i1);
                            expander.description = playlist1.description;
                            expander.artwork = playlist1.artwork;
                            expander.author = playlist1.author;
                            expander.version = playlist1.version;
                            playlist2 = expander.expand(as, as1, as2, as3).build();
                        }
                    }
                }
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, s3);
                } else
                if(playlist2 != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    if(playlist2 != null)
                    {
                        android.content.Intent intent2 = new Intent();
                        intent2.setAction("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist2;
                        intent2.putExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        sendBroadcast(intent2);
                    }
                    // The save runs after the EXPANDED broadcast, so status moves on to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if(flag)
                        savePlaylist(playlist2, s5);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, s3);
                }
            }
        } else
        if("com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.action.SAVE".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.pelvario.lagudandoa.katolikofflinemp3.PlaylistManager.extra.FILENAME"));
        } else
        {
            "com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.action.CANCEL".equals(s);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if(intent != null && "com.pelvario.lagudandoa.katolikofflinemp3.Audio347951.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // cancelled is never cleared, so any later LOAD or EXPAND handled by this instance
            // takes its cancelled branch.
            cancelled = true;
            if(playlistFile != null)
                playlistFile.state = LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }

    private static Playlist currentPlaylist = null;
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistStatus status;
}
