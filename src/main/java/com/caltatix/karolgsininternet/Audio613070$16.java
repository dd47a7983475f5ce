/*
 * Download callback tied to one owner and item: stream metadata goes to the owner's showTrackInfo
 * for that item, and some error codes store the failing URL.
 */
package com.caltatix.karolgsininternet;

final class Audio613070$16 implements Downloader.DownloadCallback {
    
    final Audio613070 owner;

    final AudioItem item;

    Audio613070$16(Audio613070 audio613070, AudioItem audioItem)
    {
        owner = audio613070;
        item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata)
    {
        owner.showTrackInfo(item, shoutcastmetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the URL in lastBadHtml; any other code is ignored.
        if (code == -3 || code == -1)
            owner.lastBadHtml = url;
    }
}
