/*
 * Passes a download's metadata for one item to the owner's track-info display. It keeps the error
 * HTML only for error codes -3 and -1.
 */
package com.caltatix.karolgsininternet;

final class Audio613065$16
        implements Downloader.DownloadCallback
{
    final Audio613065 owner;
    final AudioItem item;

    Audio613065$16(Audio613065 audio613065, AudioItem audioItem)
    {
        this.owner = audio613065;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata download)
    {
        this.owner.showTrackInfo(this.item, download);
    }

    @Override
    public final void onError(String html, int code)
    {
        if (code == -3 || code == -1)
        {
            this.owner.lastBadHtml = html;
        }
    }
}
