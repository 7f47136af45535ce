/*
 * isAllowed returns the constant true and reads no inputs or state.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

/**
 * Whether the audio cache may download and delete files. The app sets no restriction, so it always
 * may.
 */
public final class NetworkPolicy {
    public static boolean isAllowed() {
        return true;
    }
}
