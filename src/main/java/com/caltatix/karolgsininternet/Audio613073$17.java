/*
 * Handles a track-info lookup result for one item: it removes dialog 3, clears the pending task
 * and item, fills the owner's track-info fields and shows dialog 2.
 */
package com.caltatix.karolgsininternet;

final class Audio613073$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio613073 owner;
  Audio613073$17(final Audio613073 audio613073, final AudioItem audioItem) {
		owner = audio613073;
		item = audioItem;
	}



@Override
public void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, year and album empty rather than null, so the dialog shows
        // only the item's title and description; the Shoutcast field is always cleared.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoYear = trackInfo.year;
            owner.trackInfoAlbum = trackInfo.album;
        } else {
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoArtist = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackItem();
        owner.showDialog(2);
	}
}
