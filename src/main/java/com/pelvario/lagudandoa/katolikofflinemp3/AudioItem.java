/*
 * Describes one playlist entry and derives its playback and caching behaviour from the track type
 * alone. Identity is the uri: two items match only when both have the same non-null uri, whatever
 * their titles.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it plays from (uri), what the list shows (title, description) and
 * its type. The screens hand it on in Bundles and Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * The track-type words of the screens' R.array.AudioNNN_track_types: "asset" is a file in the
     * app's assets, "stream" a URL that can be downloaded, "live" a live stream URL and "list" a
     * list of tracks (.m3u, in the assets or at a URL) that is read and put in its place.
     */
    public enum TrackType {
        ASSET, STREAM, LIVE, LIST;

        boolean isLive() {
            return this == LIVE;
        }

        static TrackType of(String word) {
            // Locale.US keeps upper-casing independent of the device language, so " stream " gives
            // STREAM; an unknown word makes valueOf throw IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    final String uri;
    final String title;
    final String description;
    /**
     * Holds the track type that isLocal, isCacheable and hasUrl test.
     */
    final TrackType stream;
    /**
     * The constructor does not set these; they stay null until they are assigned.
     */
    String album;
    String artist;
    String year;

    AudioItem(String uri, String title, String description, TrackType stream) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    /** An item that matches no track. */
    static AudioItem empty() {
        // The null uri makes matches return false for this item, even against itself.
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item never do, and neither do two items
        // without a uri.
        return a != null ? a.matches(b) : b == null;
    }

    /** Whether both name the same track. */
    boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    boolean isLocal() {
        return stream == TrackType.ASSET;
    }

    /** Only a remote file that is not live can be downloaded into the cache. */
    boolean isCacheable() {
        return stream == TrackType.STREAM;
    }

    /** Whether the uri is a URL that a shared text can name. */
    boolean hasUrl() {
        // True for STREAM, LIVE and LIST.
        return stream != TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads in exactly this order; the three metadata strings may be null.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(stream.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads happen in the order they
            // were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
