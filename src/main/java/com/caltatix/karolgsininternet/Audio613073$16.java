package com.caltatix.karolgsininternet;

/**
 * Download callback tied to one AudioItem; metadata is passed on to the owning Audio613073
 * together with that item.
 */
final class Audio613073$16 implements Downloader.DownloadCallback {
	final AudioItem item;
	final Audio613073 audio;
  Audio613073$16(Audio613073 this$0, AudioItem paramAudioItem) {
		audio = this$0;
		item = paramAudioItem;
	}


    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastMetadata)
    {
    	audio.showTrackInfo(item, shoutcastMetadata);
    }


    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; other errors are ignored.
        if(i == -3 || i == -1)
        	audio.lastBadHtml = s;
    }
}
