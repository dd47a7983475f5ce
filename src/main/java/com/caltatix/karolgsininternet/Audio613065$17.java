/*
 * Turns looked-up track info for one item into the owner's track-info display. It removes dialog 3
 * and clears the pending task. It then fills the owner's trackInfo fields from the item and the
 * result, resets scrolling and opens dialog 2 last, so the fields already hold this item's values
 * when that dialog appears.
 */
package com.caltatix.karolgsininternet;

final class Audio613065$17
        implements TrackInfoCallback
{
    final Audio613065 owner;
    final AudioItem item;

    Audio613065$17(Audio613065 audio613065, AudioItem audioItem)
    {
        this.owner = audio613065;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        Audio613065.clearTrackInfoTask(this.owner);

        this.owner.trackInfoTitle = this.item.title;

        // A null result gives empty strings rather than nulls.
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared whatever the lookup returned.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio613065.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio613065.clearPendingTrackItem(this.owner);
        this.owner.showDialog(2);
    }
}
