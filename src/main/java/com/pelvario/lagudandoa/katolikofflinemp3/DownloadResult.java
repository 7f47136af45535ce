/*
 * Holds one status snapshot as immutable public fields, with the title behind a getter. parse
 * removes tags, splits the text into at most seven fields, and converts the first six to ints. It
 * returns null when a field is missing or not a number, so callers must tell null (unreadable)
 * apart from the shared empty() instance.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

/**
 * A stream's status as its server's status page (7.html) gives it: one comma-separated line of
 * current listeners, status (1 = online), peak, max, unique listeners, bitrate and song title.
 * empty() is one shared instance, so callers compare it by identity.
 */
public class DownloadResult {
    /**
     * All six counts are zero and the title is "", so getNowPlaying is non-null even for the empty
     * result.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String nowPlaying;

    DownloadResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String nowPlaying) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song title, never null. */
    public String getNowPlaying() {
        return this.nowPlaying;
    }

    /**
     * Reads a status page, for example "<html><body>3,1,9,100,5,128,Ave Maria</body></html>".
     * Returns null when the page is not a status line. The title keeps any commas it holds.
     */
    static DownloadResult parse(String page) {
        // The regex removes every tag, and the limit of 7 leaves everything after the sixth comma
        // in the title. For example, "<b>3,1,9,100,5,128,Ave, Maria</b>" yields the title "Ave,
        // Maria".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven pieces means there is no title field, as with an empty page or "3,1,9".
        if (fields.length < 7)
            return null;
        try {
            return new DownloadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            // One field that is not an integer after trimming rejects the whole line; no partial
            // result is returned.
            return null;
        }
    }
}
