package com.caltatix.karolgsininternet;

final class Audio613065$18
        implements Runnable
{
    final Audio613065 owner;
    final AudioItem item;

    Audio613065$18(Audio613065 audio613065, AudioItem audioItem)
    {
        this.owner = audio613065;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // This is the same display as the info callback but without any looked-up info. Here
        // clearPendingTrackItem runs before the fields are filled.
        this.owner.removeDialog(3);
        Audio613065.clearTrackInfoTask(this.owner);
        Audio613065.clearPendingTrackItem(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio613065.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
