/*
 * Download callback bound to one audio item: Shoutcast metadata goes to the owner's showTrackInfo
 * for that item, and an error with code -3 or -1 stores the failing URL in owner.lastBadHtml.
 * Other error codes are ignored.
 */
package com.caltatix.karolgsininternet;

final class Audio613073$16 implements Downloader.DownloadCallback {
	final AudioItem item;
	final Audio613073 owner;
  Audio613073$16(Audio613073 audio613073, AudioItem audioItem) {
		owner = audio613073;
		item = audioItem;
	}


    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastMetadata)
    {
    	owner.showTrackInfo(item, shoutcastMetadata);
    }


    @Override
    public final void onError(String url, int code)
    {
        if(code == -3 || code == -1)
        	owner.lastBadHtml = url;
    }
}
