/*
 * Runnable that removes dialog 3, clears the pending task and item, and shows dialog 2 with only
 * the item's title and description.
 */
package com.caltatix.karolgsininternet;

final class Audio613070$18
    implements Runnable
{
    final Audio613070 owner;

    final AudioItem item;

    Audio613070$18(Audio613070 audio613070, AudioItem audioItem)
    {
    	owner = audio613070;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingTrackItem();
        owner.trackInfoTitle = item.title;
        // The artist, album, year and shoutcast fields are blanked, the same as the null-result
        // branch of the track-info callback.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
