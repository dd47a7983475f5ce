package com.caltatix.karolgsininternet;

final class Audio613070$17 implements TrackInfoCallback {

    final Audio613070 this$0;

    final AudioItem val$item;

    Audio613070$17(Audio613070 audio613068, AudioItem audioitem)
    {
    	this$0 = audio613068;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still shows the dialog, with artist, album and year blank.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The title and description always come from the item, and the shoutcast field is always
        // empty on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.trackInfoShowing = true;
        this$0.clearPendingTrackItem();
        this$0.showDialog(2);
    }
}
