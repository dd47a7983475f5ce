/*
 * Shows the track-info dialog for one item without any lookup result: it removes dialog 3, clears
 * the pending task and item, blanks artist, album, year and Shoutcast, and keeps only the item's
 * title and description.
 */
package com.caltatix.karolgsininternet;

final class Audio613073$18 implements Runnable {
	final AudioItem item;
	final Audio613073 owner;
  Audio613073$18(Audio613073 audio613073, AudioItem audioItem) {
		owner = audio613073;
		item = audioItem;
	}


	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingTrackItem();
		owner.trackInfoTitle = item.title;
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoArtist = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
