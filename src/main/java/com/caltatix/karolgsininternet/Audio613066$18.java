package com.caltatix.karolgsininternet;

/**
 * Same outcome as a track-info result of null: dialog 3 closed, downloads stopped, only title and
 * description filled.
 */
final class Audio613066$18 implements Runnable {
	Audio613066$18(Audio613066 paramAudio613066, AudioItem paramPlaylistItem) { outer = paramAudio613066; item = paramPlaylistItem; }
	final Audio613066 outer;
	final AudioItem item;

	@Override 
	public void run() {
		outer.removeDialog(3);
		outer.cancelTrackDownloads();
		outer.clearTrackDownloadHashSets();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoFromShoutcast();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
