/*
 * An immutable holder of five tag strings; the constructor is package-private.
 */
package com.caltatix.karolgsininternet;

/**
 * The tags read from a track file; a tag the file lacks is null. The one instance of empty()
 * stands for "nothing read" and is compared by reference.
 */
public class TrackInfo
{
    /**
     * All five tags are null; because equals is not overridden, a separately built all-null
     * TrackInfo does not count as empty.
     */
    private static final TrackInfo EMPTY = new TrackInfo(null, null, null, null, null);

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    TrackInfo(String title, String artist, String album, String year, String genre)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    public static TrackInfo empty()
    {
        return EMPTY;
    }
}
