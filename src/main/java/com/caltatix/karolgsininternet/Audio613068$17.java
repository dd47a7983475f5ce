package com.caltatix.karolgsininternet;

final class Audio613068$17 implements TrackInfoCallback {
	Audio613068$17(Audio613068 paramAudio613068, AudioItem paramPlaylistItem) { outer = paramAudio613068; item = paramPlaylistItem; }
	final Audio613068 outer;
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
