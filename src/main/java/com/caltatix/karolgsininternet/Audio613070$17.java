/*
 * Track-info callback that removes dialog 3, clears the pending task and item, fills the owner's
 * track-info fields from the result and the item, then shows dialog 2.
 */
package com.caltatix.karolgsininternet;

final class Audio613070$17 implements TrackInfoCallback {

    final Audio613070 owner;

    final AudioItem item;

    Audio613070$17(Audio613070 audio613070, AudioItem audioItem)
    {
    	owner = audio613070;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so no earlier track's values remain.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.trackInfoShowing = true;
        owner.clearPendingTrackItem();
        owner.showDialog(2);
    }
}
