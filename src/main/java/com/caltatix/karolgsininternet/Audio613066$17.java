package com.caltatix.karolgsininternet;

final class Audio613066$17 implements TrackInfoCallback {
	Audio613066$17(Audio613066 paramAudio613066, AudioItem paramPlaylistItem) { outer = paramAudio613066; item = paramPlaylistItem; }
	final Audio613066 outer;
	final AudioItem item;

	@Override
	public void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		outer.cancelTrackDownloads();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked so values from
		// an earlier track don't remain.
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoFromShoutcast();
		outer.showingTrackInfo = true;
		outer.clearTrackDownloadHashSets();
		outer.showDialog(2);
	}
}
