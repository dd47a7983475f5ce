package com.caltatix.karolgsininternet;

final class Audio613073$18 implements Runnable {
	final AudioItem item;
	final Audio613073 audio;
  Audio613073$18(Audio613073 this$0, AudioItem paramAudioItem) {
		audio = this$0;
		item = paramAudioItem;
	}


	/**
	 * Closes dialog 3 and opens dialog 2 showing only the item's title and description, with every
	 * other field blanked.
	 */
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.clearPendingTrackItem();
		audio.trackInfoTitle = item.title;
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoArtist = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
