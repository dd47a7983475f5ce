/*
 * Runnable that opens dialog 2 for one item with only its title and description, blanking artist,
 * album, year and shoutcast. It clears the pending item before setting the fields, not after.
 */
package com.caltatix.karolgsininternet;

final class Audio613068$18 implements Runnable {
	Audio613068$18(Audio613068 audio613068, AudioItem audioItem) { owner = audio613068; item = audioItem; }
	final Audio613068 owner;
	final AudioItem item;

	@Override 
	public void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingTrackItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
