/*
 * Runnable for one audio item. It closes dialog 3 and clears the owner's pending track-info task
 * and item. It then shows the item's own title and description as track info, with artist, album,
 * year and Shoutcast emptied, resets the scroll, marks track info as showing and opens dialog 2.
 */
package com.caltatix.karolgsininternet;

final class Audio613071$18
implements Runnable {
    final Audio613071 owner;

    final AudioItem item;

    Audio613071$18(Audio613071 audio613071, AudioItem audioItem) {
        this.item = audioItem;
		this.owner = audio613071;
       }

    @Override
    public final void run() {
  	     this.owner.removeDialog(3);
         this.owner.clearTrackInfoTask();
         this.owner.clearPendingTrackItem();
         this.owner.trackInfoTitle = this.item.title;
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
         this.owner.trackInfoShoutcast = "";
         this.owner.trackInfoDescription = this.item.description;
         this.owner.resetTrackInfoScroll();
         this.owner.trackInfoShowing = true;
         this.owner.showDialog(2);
    }
}
