/*
 * An immutable snapshot of the server's counts, bitrate and song title. The constructor takes
 * currentListeners first and streamStatus second, unlike the field order, so callers must pass
 * values in the parameter order.
 */
package com.caltatix.karolgsininternet;

/**
 * A stream server's status as its SHOUTcast status page (7.html) gives it. The one instance of
 * empty() stands for "no status" and is compared by reference.
 */
public class ShoutcastMetadata
{
    /**
     * Every number is zero, so streamStatus reads as offline; since it is tested with == against
     * empty(), an equal-looking instance built elsewhere is not empty.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    // Non-zero: the source is connected (online).
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    // In kbit/s.
    public final int bitrate;
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Normalising null here is what lets getSongTitle return the field unchecked.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ShoutcastMetadata empty()
    {
        return EMPTY;
    }

    /**
     * The title now playing; "" when the server sends none, never null.
     */
    public String getSongTitle()
    {
        return songTitle;
    }
}
