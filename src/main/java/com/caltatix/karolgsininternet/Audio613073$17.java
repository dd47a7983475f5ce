package com.caltatix.karolgsininternet;

final class Audio613073$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio613073 audio;
  Audio613073$17(final Audio613073 this$0, final AudioItem paramAudioItem) {
		audio = this$0;
		item = paramAudioItem;
	}



/**
 * Closes dialog 3 and opens dialog 2 for this item. A null trackInfo blanks artist, album and year
 * so values from an earlier item are not shown.
 */
@Override
public void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoYear = trackInfo.year;
            audio.trackInfoAlbum = trackInfo.album;
        } else {
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoArtist = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearPendingTrackItem();
        audio.showDialog(2);
	}
}
