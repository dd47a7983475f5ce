/*
 * Track-info callback for one audio item. It closes dialog 3, clears the owner's pending task and
 * item, fills the owner's track-info fields and then shows dialog 2. Artist, album and year come
 * from the result, or become empty strings when the result is null. Title and description always
 * come from the item, and the Shoutcast field is always emptied. Scroll is reset and
 * trackInfoShowing is set before dialog 2 opens.
 */
package com.caltatix.karolgsininternet;

final class Audio613071$17
implements TrackInfoCallback {
    final Audio613071 owner;
	
    final AudioItem item;

    Audio613071$17(Audio613071 audio613071, AudioItem audioItem) {
        this.item = audioItem;
        this.owner = audio613071;
        }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfoTask();
      this.owner.trackInfoTitle = this.item.title;
      TrackInfo localTrackInfo = trackInfo;
      if (localTrackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      }
      else  {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
       }
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.resetTrackInfoScroll();
      this.owner.trackInfoShowing = true;
       this.owner.clearPendingTrackItem();
     this.owner.showDialog(2);
    }
}
