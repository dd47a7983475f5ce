package com.caltatix.karolgsininternet;

/**
 * Same outcome as a track-info result of null: dialog 3 closed, downloads stopped, only title and
 * description filled.
 */
final class Audio613068$18 implements Runnable {
	Audio613068$18(Audio613068 paramAudio613068, AudioItem paramPlaylistItem) { outer = paramAudio613068; item = paramPlaylistItem; }
	final Audio613068 outer;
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
