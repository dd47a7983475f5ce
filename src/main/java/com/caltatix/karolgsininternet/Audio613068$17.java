/*
 * Fills the owner's track info fields from a lookup result for one item, then removes dialog 3 and
 * opens dialog 2.
 */
package com.caltatix.karolgsininternet;

final class Audio613068$17 implements TrackInfoCallback {
	Audio613068$17(Audio613068 audio613068, AudioItem audioItem) { owner = audio613068; item = audioItem; }
	final Audio613068 owner;
	final AudioItem item;

	@Override
	public void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		// Title and description always come from the item, whatever the result holds.
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackItem();
		owner.showDialog(2);
	}
}
