package com.caltatix.karolgsininternet;

/**
 * Receives the metadata download result for one item and passes it on together with that item.
 */
final class Audio613070$16 implements Downloader.DownloadCallback {
    
    final Audio613070 this$0;

    final AudioItem val$item;

    Audio613070$16(Audio613070 audio613068, AudioItem audioitem)
    {
        this$0 = audio613068;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata)
    {
        this$0.showTrackInfo(val$item, shoutcastmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are
        // ignored.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
