package com.caltatix.karolgsininternet;

/**
 * Shows the same info dialog with only the item's title and description and every other field
 * blank.
 */
final class Audio613070$18
    implements Runnable
{
    final Audio613070 this$0;

    final AudioItem val$item;

    Audio613070$18(Audio613070 audio613068, AudioItem audioitem)
    {
    	this$0 = audio613068;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.clearPendingTrackItem();
        this$0.trackInfoTitle = val$item.title;
        // These fields are cleared so that values from an earlier item are not shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }
}
