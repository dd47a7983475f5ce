/*
 * Describes one playable track, including how to reach it, and moves it between components as a
 * Parcelable. The type decides how a player opens the uri: an asset name versus a path or URL. A
 * separate http/https prefix test decides whether the item counts as remote for caching and
 * sharing. isSameAs and areSame define identity as uri, type and title, which is what tells
 * whether a track is still the one playing.
 */
package com.caltatix.karolgsininternet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the app, a remote file, a live stream or a remote playlist
 * (an M3U list that the PlaylistManager expands into its tracks). It travels in Bundles and
 * Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable
{
    /**
     * The track types of the Audio6130xx_track_types arrays.
     */
    public enum Type
    {
        ASSET, FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /**
         * "asset", "file", "stream" or "playlist"; anything else counts as a file.
         */
        public static Type fromString(String s)
        {
            // The literal is compared first, so a null s falls through to FILE. The match is
            // case-sensitive, so "Asset" is also a FILE.
            if ("asset".equals(s))
                return ASSET;
            if ("stream".equals(s))
                return LIVE_STREAM;
            if ("playlist".equals(s))
                return PLAYLIST;
            return FILE;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    // Asset name (inside the playlist folder), file path or http(s) URL.
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /**
     * A remote file (not a live stream) that can be downloaded into the cache.
     */
    public boolean isCacheable()
    {
        // Example: an https URL of type LIVE_STREAM is remote but not cacheable, while an https
        // URL of type FILE is cacheable.
        return type == Type.FILE && isRemote(uri);
    }

    /**
     * A remote uri, which goes into the share text after the title.
     */
    public boolean isStream()
    {
        return isRemote(uri);
    }

    /**
     * Same track: same uri, title and type. An item with no uri (empty()) matches nothing.
     */
    public boolean isSameAs(AudioItem other)
    {
        // Description, artist, album and year are not compared, so an item whose metadata changed
        // still counts as the same track.
        return other != null && uri != null && uri.equals(other.uri) &&
                type == other.type &&
                (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Null on either side gives false: a null a here, and a null b inside isSameAs.
        return a != null && a.isSameAs(b);
    }

    /**
     * A blank item that is the same as no other item.
     */
    public static AudioItem empty()
    {
        return new AudioItem(null, "", "", Type.FILE);
    }

    private static boolean isRemote(String uri)
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order of these writes must match the reads in CREATOR exactly. The type goes as its
        // enum name, or null.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The first three reads land in the constructor's order uri, title, description, which
            // matches the first three writes.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws on a name no Type constant has, so a parcel holding such a name
            // cannot be read.
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
