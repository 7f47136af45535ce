/*
 * Turns a millisecond count into a clock string of whole seconds, dropping any leftover
 * milliseconds.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {
    public static String format(int millis) {
        // Integer division truncates, so 3,599,999 ms shows as 59:59 and 3,600,000 ms as 1:00:00.
        int seconds = millis / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
