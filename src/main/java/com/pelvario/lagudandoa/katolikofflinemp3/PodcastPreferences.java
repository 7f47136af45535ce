/*
 * Reads the chosen stream type back from the default shared preferences by its enum name.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's audio preferences, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private static final String PREFS_STREAM_TYPE = "STREAM_TYPE";

    /**
     * The stored stream type, STREAM when none is stored.
     */
    public static StreamType getStreamType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no StreamType
        // constant; the default is passed as a name so that the empty case parses too.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFS_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
