/*
 * A plain holder with public mutable fields and no behaviour; callers fill it and read it
 * directly.
 */
package com.pelvario.lagudandoa.katolikofflinemp3;

/** The tags of a local track, as MetadataLoader reads them; a missing tag is "". */
public class TrackInfo {
    public String tagTitle;
    public String artist;
    public String album;
    public String year;
}
