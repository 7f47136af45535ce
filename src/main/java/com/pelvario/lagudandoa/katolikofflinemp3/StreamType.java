/*
 * Holds the single stream type, STREAM, which is also the default that PodcastPreferences returns.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

/**
 * How the screens' audio is to be fetched. The screens read it from PodcastPreferences on every
 * start.
 */
public enum StreamType {
    STREAM
}
