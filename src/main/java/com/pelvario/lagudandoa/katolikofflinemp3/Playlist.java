/*
 * Holds an ordered list of AudioItem tracks with a current index and a position. step moves
 * through the list either in natural order or through a shuffled index list, and wraps only under
 * ALL_TRACKS. PlaylistExpander builds a playlist from parallel resource arrays, inlining m3u
 * lists, and another thread can cancel it through volatile flags. PlaylistLoader saves a playlist
 * as JSON in a private file and reads it back in two steps. Every index outside the list becomes
 * -1.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.Context;
import android.content.res.Resources;

import com.pelvario.lagudandoa.katolikofflinemp3.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, the current one, and how next and previous move through them (shuffle
 * and repeat modes). PlaylistExpander builds one from a screen's arrays, PlaylistLoader stores it
 * in and reads it from the app's private files.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked (MANUAL), or the track ended (AUTOMATIC). */
    public enum PlaylistTrigger { MANUAL, AUTOMATIC }

    /** Where the playlist comes from: built from the screen's arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Stays the same across loads and saves: the screen's storage key. */
    String id;
    String name;
    String description;
    String artwork;
    String author;
    String version;
    /** Asset folder the local tracks' uris are relative to; null for the assets' root. */
    String folder;
    String ownerClassName;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** What the player does with this playlist; never null. */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Index of the current track, -1 for none. */
    int currentTrack = -1;
    /** Position in the current track, in milliseconds. */
    int currentPosition;
    /**
     * Tracks in list order; currentTrack and the entries of order are indexes into this list.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order while shuffling: track indexes. */
    private List<Integer> order;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Whether the arrays hold an entry that names a list of tracks, which the manager expands. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // The loop stops at the shorter array, so an extra types entry is ignored, and one entry
        // of type list is enough to return true.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (TrackType.of(types[i]) == TrackType.LIST)
                return true;
        return false;
    }

    /** Playlists take their ids from the screens' storage keys, so there is nothing to bring in line. */
    static void sync() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getItem() {
        return getItem(currentTrack);
    }

    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int getCurrentIndex() {
        return currentTrack;
    }

    void setCurrentIndex(int index) {
        // Any out-of-range index, including any index on an empty list, is stored as -1.
        currentTrack = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // -1 never counts as current, even though currentTrack holds -1 when nothing is selected.
        return index != -1 && index == currentTrack;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).matches(item))
                return i;
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    /** The same playlist (the same screen's), whatever object holds it. */
    boolean isSameAs(Playlist other) {
        // Playlists with a null id are never the same, not even one playlist compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same playlist object. */
    boolean matches(Object other) {
        return other == this;
    }

    /** Whether both play in one shared order, so shuffling one shuffles the other. */
    boolean isSameQueue(Playlist other) {
        // The order lists are compared by identity; a playlist with no shuffle order yet shares a
        // queue with nothing.
        return other != null && order != null && other.order == order;
    }

    /** Draws a new play order for the shuffle mode. */
    void shuffle() {
        // A fresh list 0..size-1 is shuffled, so every track appears exactly once; with three
        // tracks the order might be [2, 0, 1].
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track. A track that ends on its own plays again with ONE_TRACK; past the
     * last track the list starts again with ALL_TRACKS, else it stays and false is returned.
     */
    boolean advance(PlaylistTrigger trigger) {
        // Only an automatic advance repeats a track under ONE_TRACK, and only with a valid current
        // track: it returns true and leaves currentTrack as it is. A manual next still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger != PlaylistTrigger.MANUAL && isValidIndex(currentTrack))
            return true;
        return step(1);
    }

    /** Moves to the previous track; before the first one only ALL_TRACKS goes on, to the last. */
    boolean previous() {
        return step(-1);
    }

    private boolean step(int delta) {
        int size = items.size();
        if (size == 0)
            return false;
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A missing order, or one drawn for a different number of tracks, is redrawn so that every
        // index is covered.
        if (shuffled && (order == null || order.size() != size))
            shuffle();
        // In shuffle mode the position is the current track's place in order; otherwise it is the
        // track index itself. With currentTrack -1, next gives position 0 either way, because
        // order.indexOf(-1) is also -1.
        int position = (shuffled ? order.indexOf(currentTrack) : currentTrack) + delta;
        if (position < 0 || position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            // Wrapping goes to the other end. With size 4, position 4 becomes 0, and both -1 and
            // -2 (previous from no track) become 3.
            position = position < 0 ? size - 1 : 0;
        }
        // In shuffle mode the position is mapped back through order to a track index. With order
        // [2, 0, 1] and current track 0, next gives position 2, which is track 1.
        currentTrack = shuffled ? order.get(position) : position;
        return true;
    }

    /**
     * Builds a playlist from a screen's four arrays (files, titles, descriptions, types). An entry
     * of type "list" names an .m3u file, in the assets or at a URL, whose tracks take its place.
     */
    public static class PlaylistExpander {
        /** Reads the lists in the assets; the screens hand it over when they make their expander. */
        private static Context appContext;

        /**
         * Becomes the id of the built playlist, which isSameAs compares.
         */
        String storageKey;
        String name;
        String description;
        String artwork;
        String author;
        String version;
        String ownerClassName;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Applied through setCurrentIndex after every list is expanded, so it indexes the expanded
         * tracks, not the array entries.
         */
        int currentTrack = -1;
        int currentPosition;
        private String[] files, titles, descriptions, types;
        /**
         * volatile so that a cancel from another thread reaches the build and readList loops, and
         * so that isRunning and isPending read current values.
         */
        private volatile boolean started, finished, cancelled;

        PlaylistExpander(Context context) {
            // Only the application context is kept, in a static field shared by all expanders. An
            // expander made with the other constructor can read asset lists only after one of
            // these has been created.
            appContext = context.getApplicationContext();
        }

        PlaylistExpander(String id, String name) {
            this.storageKey = id;
            this.name = name;
        }

        PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // build indexes all four arrays with the index into files, so titles, descriptions and
            // types must be at least as long as files.
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Takes the arrays that build reads. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The playlist, or null when it was cancelled or a list could not be read. */
        Playlist build() {
            // started is set before any work, so isPending turns false even if build then fails;
            // finished is set in finally on every exit, including a cancel or an IOException.
            started = true;
            try {
                Playlist playlist = new Playlist(storageKey, name);
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.author = author;
                playlist.version = version;
                playlist.ownerClassName = ownerClassName;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.currentPosition = currentPosition;
                // A null files array gives an empty playlist, not an error.
                for (int i = 0; files != null && i < files.length; i++) {
                    // Checked before each entry, so a cancel takes effect at the next entry; a
                    // list that is being read stops on its own through readList's loop condition.
                    if (cancelled)
                        return null;
                    TrackType type = TrackType.of(types[i]);
                    // A list entry is replaced in place by its tracks, which all take the entry's
                    // description; the entry's title is not used.
                    if (type == TrackType.LIST)
                        readList(playlist.items, files[i], descriptions[i]);
                    else
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
                // The index is checked against the expanded list, so for example 5 with three
                // tracks becomes -1.
                playlist.setCurrentIndex(currentTrack);
                // A cancel during the last list read still yields null, because readList stops
                // early without throwing.
                return cancelled ? null : playlist;
            } catch (IOException e) {
                // A failure to read any list, from an asset or a URL, discards the whole playlist.
                e.printStackTrace();
                return null;
            } finally {
                finished = true;
            }
        }

        /** Adds the tracks of an .m3u list; "#EXTINF:seconds,title" lines name the next track. */
        private void readList(List<AudioItem> items, String file, String description) throws IOException {
            // Anything with "://" is opened as a URL and anything else as an asset path. The URL
            // read blocks the calling thread until the list has been read.
            InputStream in = file.contains("://") ? new URL(file).openStream() : appContext.getAssets().open(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line, title = null;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                        title = line.substring(line.indexOf(',') + 1);
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        // With no #EXTINF title, the uri line itself is the title; a line with
                        // "://" becomes a STREAM and anything else an ASSET.
                        items.add(new AudioItem(line, title != null ? title : line, description,
                                line.contains("://") ? TrackType.STREAM : TrackType.ASSET));
                        // Cleared so that a title applies only to the track right after it.
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return started && !finished;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Writes a playlist, with the time it was saved, to a file in the app's private storage
     * (save), and reads one back: load(context, filename) reads the file, load(context) builds the
     * playlist from what was read.
     */
    public static class PlaylistLoader {
        public enum LoaderState { READY, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        volatile LoaderState state = LoaderState.READY;
        /** When the playlist read was saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Set only by the one-argument constructor; save writes this playlist and fails without
         * it.
         */
        private Playlist playlist;
        /**
         * Filled by load(context, filename) and read by load(context), so the file must be loaded
         * first.
         */
        private JSONObject stored;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a file that holds no stored playlist leaves the loader stopped. */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null && state != LoaderState.CANCELLED)
                    text.append(line);
            } finally {
                reader.close();
            }
            try {
                // Text that is not a JSON object, or that has no numeric timestamp, ends in
                // FAILED. When only the timestamp is missing, stored still holds the parsed
                // object.
                stored = new JSONObject(text.toString());
                timestamp = stored.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            }
        }

        private void finish(LoaderState end) {
            // CANCELLED is final: neither DONE nor FAILED replaces it, so a caller that cancelled
            // still sees isCancelled afterwards, even when the parse succeeded.
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        /** The playlist that load(context, filename) read. */
        Playlist load(Context context) {
            // Reads stored, so load(context, filename) must have parsed the file first. Strings
            // missing from the file come back null.
            Playlist p = new Playlist(stored.optString("id", null), stored.optString("name", null));
            p.description = stored.optString("description", null);
            p.artwork = stored.optString("artwork", null);
            p.author = stored.optString("author", null);
            p.version = stored.optString("version", null);
            p.folder = stored.optString("folder", null);
            p.ownerClassName = stored.optString("ownerClassName", null);
            // A missing mode falls back to SEQUENTIAL or OFF, but a name the enum does not know
            // makes valueOf throw IllegalArgumentException.
            p.shuffleMode = ShuffleMode.valueOf(stored.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(stored.optString("repeatMode", RepeatMode.OFF.name()));
            // currentPosition defaults to 0 when it is absent.
            p.currentPosition = stored.optInt("currentPosition");
            JSONArray tracks = stored.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject t = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), TrackType.of(t.optString("type", "asset")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                p.items.add(item);
            }
            // Set after the tracks are added, so a saved index past the end of the list becomes
            // -1.
            p.setCurrentIndex(stored.optInt("currentTrack", -1));
            return p;
        }

        void save(Context context, String filename) throws IOException {
            // Needs the playlist given to the one-argument constructor; the state is SAVING until
            // finish.
            state = LoaderState.SAVING;
            try {
                // Putting a null value removes the key in org.json, so null fields are simply left
                // out of the file and load(context) reads them back as null.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("author", playlist.author).put("version", playlist.version)
                        .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentTrack", playlist.currentTrack).put("currentPosition", playlist.currentPosition);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.stream.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces an existing file, so each save overwrites the previous one
                // under that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                // Marked FAILED, then rethrown wrapped in an IOException so that callers handle a
                // single exception type.
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The file was read but held no stored playlist. */
        boolean isStopped() {
            return state == LoaderState.FAILED;
        }

        /** Reading a file. */
        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        /** Writing a file. */
        boolean isWorking() {
            return state == LoaderState.SAVING;
        }
    }
}
