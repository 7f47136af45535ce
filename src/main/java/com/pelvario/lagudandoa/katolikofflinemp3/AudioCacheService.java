/*
 * Keeps one in-memory audio cache map and drives three helper services around it: a downloader
 * that fetches files, a loader that reads a saved cache file back, and a saver that writes the map
 * out. Work is requested through onStartCommand actions or by calling the bound instance directly.
 * Each helper's result arrives as a broadcast on one of the three inner receivers registered in
 * onCreate, which updates the map and re-broadcasts under this service's own BROADCAST_ actions.
 * The fields cacheFileName, loadingFileName, savingFileName and nextFileName track which cache
 * file is live, which load or save is in flight, and which file is waiting to be loaded. Switching
 * cache files is ordered: the current map is saved first, and the saver receiver then loads the
 * pending file.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by delegating each call to the held map, so clients can treat the service
 * itself as the cache.
 */
public class AudioCacheService extends Service implements CacheStore {
    // non-static receivers
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader results. Each branch acts only when the broadcast's filename equals
         * loadingFileName, so results for any other file are ignored. Each branch ends by clearing
         * the loading state, which lets loadCache accept that same filename again later.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // On a match, the parcelled map replaces the whole cache, and cacheFileName
                // records which file is now live; requestCache and onDestroy save back to that
                // name.
                if ((filename != null) && (filename.equals(loadingFileName))) {
                    cacheFileName = filename;
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    // Drops the pending request when it names the file just loaded, so the saver
                    // receiver will not start the same load again.
                    if (filename.equals(nextFileName))
                        nextFileName = "";

                    // listen for status changes of the loaded cache
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
                            broadcastStatus(filename, status);
                            if (listener != null)
                                listener.onStatusChanged(filename, status);
                        }
                    });
                    
                    // broadcast successful load
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    // Loading state is cleared only after the LOADED broadcast has gone out.
                    loading = false;
                    loadingFileName = "";
                }

                return;
            }

            // A cancelled load leaves the current map untouched and is only passed on as this
            // service's CANCELLED broadcast.
            if ("com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }

                return;
            }

            // A failed load also leaves the map as it was, and sends the generic error broadcast
            // with an empty EXTRA_FILE.
            if ("com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles saver results by matching against savingFileName. Success, cancel and error each
         * end the save and then start loading any pending nextFileName, so a requested cache
         * switch goes ahead even when the save failed or was cancelled.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.equals(savingFileName))) {
                    // broadcast successful save
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFileName = "";

                    // Example: with "a.dat" live, requestCache("b.dat") sets nextFileName to
                    // "b.dat" and saves "a.dat". When SAVED arrives for "a.dat", this branch calls
                    // loadCache("b.dat").
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }

                return;
            }

            if ("com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.equals(savingFileName))) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";

                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }

                return;
            }

            if ("com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.equals(savingFileName))) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Turns downloader events, keyed by EXTRA_FROM_URI, into cache status updates and
         * re-broadcasts. Events are ignored for URIs the map does not contain, for example after a
         * new cache file has replaced the map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvario.lagudandoa.katolikofflinemp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0) && (cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // The re-broadcast carries the downloader's target path in EXTRA_TO_PATH,
                    // which is the temp path that download() set on the item.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                    // broadcast downloading status change
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.pelvario.lagudandoa.katolikofflinemp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0) && (cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // The item is marked downloaded and then set to DOWNLOADED. The autoplay flag
                    // is read from the downloader's broadcast, false if absent, and passed on, so
                    // a client can decide whether to start playback.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);

                    // broadcast downloaded status change
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                }

                return;
            }

            if ("com.pelvario.lagudandoa.katolikofflinemp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // Only the item's status changes here; no BROADCAST_CANCELLED is sent for a
                // cancelled download.
                if ((fromUri != null) && (fromUri.length() > 0) && (cache.contains(fromUri)))
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                return;
            }

            if ("com.pelvario.lagudandoa.katolikofflinemp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0) && (cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    // When the downloader supplies a message, it is sent in EXTRA_FILE of
                    // BROADCAST_ERROR. Otherwise the generic error with an empty EXTRA_FILE is
                    // sent.
                    String error = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if ((error != null) && (error.length() > 0)) {
                        // broadcast error
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, error);
                        AudioCacheService.this.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Single external listener set through setListener. It is called after each STATUS_CHANGE
     * broadcast; when null, only the broadcast goes out.
     */
    private CacheStore.CacheListener listener;
    /**
     * Name of the cache file whose contents are in the map. It stays empty until a LOADED
     * broadcast arrives, and while empty requestCache loads directly and onDestroy saves nothing.
     */
    private String cacheFileName = "";
    private boolean loading;
    /**
     * File of the load in flight, empty when none. loadCache refuses a second request for the same
     * name, and the loader receiver ignores broadcasts for other names.
     */
    private String loadingFileName;
    /**
     * Cache file to load once the current save ends; empty means nothing is waiting.
     */
    private String nextFileName = "";
    private boolean saving;
    /**
     * File of the save in flight, empty when none. It plays the same role for saveCache and the
     * saver receiver as loadingFileName does for loading.
     */
    private String savingFileName;

    /**
     * Starts as an empty map, is replaced on every successful load, and is set to null in
     * onDestroy. Every delegate method checks it for null for that reason.
     */
    private CacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * All three receivers are created and registered in onCreate and unregistered in onDestroy;
     * null means not registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;


    /**
     * From Android 13 (TIRAMISU) registerReceiver takes an export flag. RECEIVER_NOT_EXPORTED
     * keeps other apps from delivering to these receivers, while broadcasts sent within the app
     * still arrive.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(receiver, intentFilter);
    }

    /**
     * Error broadcast with an empty EXTRA_FILE, used where no file name or message is available.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
        sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The status is sent as its enum name, so a receiver can turn it back into the enum with
     * CacheStatus.valueOf.
     */
    final void broadcastStatus(String filename, CacheItem.CacheStatus status) {
        // broadcast status change
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns false for a null cache, an empty name or an item that is not cached, and true
     * otherwise. An empty stored path returns true with nothing changed. A file missing on disk
     * resets the item to not-downloaded and READY at once, without a broadcast. An existing file
     * is handed to FileDeleter, and the outcome is reported by its callback, not by the return
     * value.
     */
    public final boolean deleteItem(final String filename) {
        if ((cache != null) && (filename != null) && (filename.length() > 0)) {
            if (cache.isCached(filename)) {
                final String path = cache.getPath(filename);

                if ((path == null) || (path.length() == 0)) {
                    return true;
                }

                final File f = new File(path);
                if (f.exists()) {
                    // Only a successful delete resets the item and sends DELETED with the URI and
                    // old path. A failure leaves the item marked downloaded and sends ERROR with a
                    // message built from the path.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                cache.setDownloaded(filename, false);
                                cache.setStatus(filename, CacheItem.CacheStatus.READY);

                                // broadcast deletion
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(AudioCacheService.BROADCAST_DELETED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, filename);
                                broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                                AudioCacheService.this.sendBroadcast(broadcastIntent);
                            } else {
                                // broadcast error
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                String error = getString(R.string.unable_to_delete_file, path);
                                broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
                                broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, filename);
                                AudioCacheService.this.sendBroadcast(broadcastIntent);
                            }
                        }
                    });

                    deleter.execute(path);
                } else {
                    cache.setDownloaded(filename, false);
                    cache.setStatus(filename, CacheItem.CacheStatus.READY);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the file was already present or a download was started, and false for
     * invalid input, a null cache or when NetworkPolicy disallows the transfer. A true return says
     * nothing about whether the download later succeeds; that arrives through the downloader
     * receiver.
     */
    public final boolean download(final String filename,
                                  boolean overwrite,
                                  boolean autoplay) {
        if ((cache != null) && (filename != null) && (filename.length() > 0)) {
            // Example: overwrite false, item cached, file on disk gives READY, ALREADY_IN_CACHE
            // and true. If the file is missing on disk, control falls through and the file is
            // fetched again.
            if (!overwrite && cache.isCached(filename)) {
                final String path = cache.getPath(filename);
                final File f = new File(path);
                if (f.exists()) {
                    // file was already cached
                    cache.setStatus(filename, CacheItem.CacheStatus.READY);

                    // broadcast status change
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, filename);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);

                    return true;
                }
            }

            if (NetworkPolicy.isAllowed()) {
                // only download if there is no cache file, or if we are told to overwrite the cache file
                cache.setStatus(filename, CacheItem.CacheStatus.QUEUED);

                // Creates the cache directory before the downloader writes into it; the result of
                // mkdirs is not checked.
                final File f = new File(cache.getCacheDirectory());
                if (!f.isDirectory())
                    f.mkdirs();

                // The item's path is switched to its temp path before the download starts, and the
                // downloader receives that same path as its target.
                String path = cache.getTempPath(filename);
                cache.setPath(filename, path);

                // start downloading file from web
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, filename);
                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getPath(filename));
                intent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                // The downloader always receives false here; the overwrite argument only governs
                // the already-cached check above.
                intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);

                // set unacceptable mime types
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

                startService(intent);

                return true;
            }
        }

        return false;
    }

    /**
     * This and the following CacheStore methods forward to the map. Once onDestroy has set it to
     * null, they return empty values or do nothing.
     */
    @Override
    final public CacheItem getItem(String filename) {
        if (cache != null)
            return cache.getItem(filename);
        else
            return CacheItem.empty();
    }

    @Override
    final public String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        } else
            return "";
    }

    @Override
    final public String getFileName(String fromUri) {
        if (cache != null)
            return cache.getFileName(fromUri);
        else
            return "";
    }

    @Override
    final public String getPath(String fromUri) {
        if (cache != null)
            return cache.getPath(fromUri);
        else
            return "";
    }

    @Override
    final public CacheItem.CacheStatus getStatus(String fromUri) {
        if (cache != null)
            return cache.getStatus(fromUri);
        else
            return CacheItem.CacheStatus.NONE;
    }

    @Override
    final public String getTempPath(String fromUri) {
        if (cache != null)
            return cache.getTempPath(fromUri);
        else
            return "";
    }

    @Override
    final public boolean isCached(String filename) {
        if (cache != null)
            return cache.isCached(filename);
        else
            return false;
    }

    @Override
    final public boolean contains(String filename) {
        if (cache != null)
            return cache.contains(filename);
        else
            return false;
    }

    /**
     * SAVE_CACHE and LOAD_CACHE fall back to DEFAULT_CACHE_FILENAME when no filename is given.
     * START and SET_ITEM only serve to start the service. START_NOT_STICKY tells the system not to
     * recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            if ((filename == null) || (filename.length() == 0))
                filename = AudioCacheService.DEFAULT_CACHE_FILENAME;

            saveCache(filename);
        } else
            if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if ((filename == null) || (filename.length() == 0))
                    filename = AudioCacheService.DEFAULT_CACHE_FILENAME;

                loadCache(filename);
            } else if (action.equals(AudioCacheService.ACTION_START)) {
                // those intents only start the service
            } else if (action.equals(ACTION_SET_ITEM)) {
                // nothing to do for those intents
            } else if (action.equals(ACTION_DOWNLOAD)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                download(fromUri, overwrite, autoplay);
            } else if (action.equals(ACTION_DELETE)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                deleteItem(fromUri);
            }
        return START_NOT_STICKY;
    }

    @Override
    final public void setDownloaded(String filename, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(filename, downloaded);
    }

    /**
     * Replaces the single external listener; passing null stops forwarding while broadcasts
     * continue.
     */
    @Override
    final public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    final public void setPath(String fromUri, String toUri) {
        if (cache != null)
            cache.setPath(fromUri, toUri);
    }

    @Override
    final public void setProgress(String filename, int progress, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setProgress(filename, progress, status);
    }

    @Override
    final public void setProgress(String filename, int progress) {
        if (cache != null)
            cache.setProgress(filename, progress);
    }

    @Override
    final public void setStatus(String filename, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setStatus(filename, status);
    }


    /**
     * Parcels the whole map into the saver intent and records savingFileName. A request for the
     * file already being saved is ignored, and so is an empty name, which is how onDestroy skips
     * saving when no cache file was loaded.
     */
    private void saveCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (Parcelable) cache);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }

    /**
     * Only the filename goes to the loader; the map is replaced when the LOADED broadcast arrives,
     * not here. A repeat request for the file already loading is ignored.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            loading = true;
            loadingFileName = filename;
            startService(intent);
            // A pending request for this same file has now been served, so it is dropped.
            if (filename.equals(nextFileName))
                nextFileName = "";
        }
    }

    /**
     * Expects a non-null filename. With no live cache file the load starts at once. For a
     * different file, the request is queued in nextFileName and the live map is saved first; the
     * saver receiver then starts the load. Requesting the live file only clears any pending
     * request. If a save of the live file is already running, saveCache ignores the repeat, and
     * the pending file is still loaded when that save ends.
     */
    public final void requestCache(String filename) {
        if (filename.length() > 0) {
            if ((cacheFileName == null) || (cacheFileName.length() == 0)) {
                // there is no cache
                loadCache(filename);
            } else {
                // save the current cache first, then load the requested one
                if (!filename.equals(cacheFileName)) {
                    nextFileName = filename;
                    saveCache(cacheFileName);
                } else {
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * Only items in DOWNLOADING get a CANCEL intent sent to FileDownloader. The CANCELLED
     * broadcast that follows sets their status through the downloader receiver. Items in other
     * states, including QUEUED, are left as they are.
     */
    public final void cancelDownload(String filename) {
        if ((cache != null) && (filename != null) && (filename.length() > 0)) {
            CacheItem.CacheStatus status = cache.getStatus(filename);
            if (status == CacheItem.CacheStatus.QUEUED) {
            } else
                if (status == CacheItem.CacheStatus.DOWNLOADING) {
                    final Intent intent = new Intent("com.pelvario.lagudandoa.katolikofflinemp3.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, filename);
                    this.startService(intent);
                }
        }
    }

    /**
     * Each bind returns a binder wrapping this instance, so clients call its methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Starts from a fresh map when there is none or only the shared EMPTY instance, then attaches
     * the status listener. Each receiver is registered at most once, guarded by its null check,
     * and registering resets the matching loading or saving state.
     */
    @Override
    public void onCreate() {
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
                broadcastStatus(filename, status);
                if (listener != null)
                    listener.onStatusChanged(filename, status);
            }
        });

        if (downloaderReceiver == null) {
            // set up an intent filter for all downloader events
            IntentFilter intentFilter = new IntentFilter("com.pelvario.lagudandoa.katolikofflinemp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            // set up an intent filter for all saver events
            IntentFilter intentFilter = new IntentFilter("com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // set up an intent filter for all loader events
            IntentFilter intentFilter = new IntentFilter("com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvario.lagudandoa.katolikofflinemp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered first, so this instance handles no further helper broadcasts.
     * Clearing savingFileName before the final save keeps saveCache from skipping it as a repeat.
     * The save must run before the map is set to null, because saveCache ignores a null cache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        saveCache(cacheFileName);

        if (cache != null) {
            cache.setListener(null);
        }

        cache = null;
    }

    /**
     * Actions understood by onStartCommand.
     */
    final static public String ACTION_START = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.action.START";
    final static public String ACTION_SAVE_CACHE = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.action.SAVE_CACHE";
    final static public String ACTION_LOAD_CACHE = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.action.LOAD_CACHE";
    final static public String ACTION_SET_ITEM = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.action.SET_ITEM";
    final static public String ACTION_DOWNLOAD = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.action.DOWNLOAD";
    final static public String ACTION_DELETE = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.action.DELETE";

    /**
     * Extra keys shared with the loader, saver and downloader intents and with this service's own
     * broadcasts.
     */
    final static public String EXTRA_FILENAME = "com.pelvario.lagudandoa.katolikofflinemp3.extra.FILENAME";
    final static public String EXTRA_AUDIO_CACHE = "com.pelvario.lagudandoa.katolikofflinemp3.extra.AUDIO_CACHE";
    final static public String EXTRA_STATUS = "com.pelvario.lagudandoa.katolikofflinemp3.extra.STATUS";
    final static public String EXTRA_FROM_URI = "com.pelvario.lagudandoa.katolikofflinemp3.extra.FROM_URI";
    final static public String EXTRA_TO_PATH = "com.pelvario.lagudandoa.katolikofflinemp3.extra.TO_PATH";
    final static public String EXTRA_OVERWRITE = "com.pelvario.lagudandoa.katolikofflinemp3.extra.OVERWRITE";
    final static public String EXTRA_AUTOPLAY = "com.pelvario.lagudandoa.katolikofflinemp3.extra.AUTOPLAY";
    final static public String EXTRA_FILE = "com.pelvario.lagudandoa.katolikofflinemp3.extra.FILE";
    final static public String EXTRA_ERROR_MESSAGE = "com.pelvario.lagudandoa.katolikofflinemp3.extra.ERROR_MESSAGE";
    final static public String EXTRA_ACCEPT_HEADER = "com.pelvario.lagudandoa.katolikofflinemp3.extra.ACCEPT_HEADER";
    final static public String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pelvario.lagudandoa.katolikofflinemp3.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Actions of the broadcasts this service sends, each carrying CATEGORY_DEFAULT.
     */
    public final static String BROADCAST_STATUS_CHANGED = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_SAVED = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_LOADED = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_DOWNLOADING = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_CANCELLED = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_DOWNLOADED = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_ERROR = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_DELETED = "com.pelvario.lagudandoa.katolikofflinemp3.AudioCache.broadcast.DELETED";

    /**
     * Cache file used when a SAVE_CACHE or LOAD_CACHE intent has no filename.
     */
    public final static String DEFAULT_CACHE_FILENAME = "com.pelvario.lagudandoa.katolikofflinemp3_cache.dat";
}
