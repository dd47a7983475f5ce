/*
 * Download callback for one audio item. Shoutcast metadata is shown on the owning Audio613071 as
 * track info for that item. Errors with codes -1 or -3 store the failing URL in the owner's
 * lastBadHtml, and all other codes are ignored.
 */
package com.caltatix.karolgsininternet;

final class Audio613071$16
implements Downloader.DownloadCallback {
    final Audio613071 owner;

    final AudioItem item;

    Audio613071$16(Audio613071 audio613071, AudioItem audioItem) {
        this.item = audioItem;
		this.owner = audio613071;
       }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        switch(code) {
            case -1:
            case -3:
                         this.owner.lastBadHtml = url;
                          return;
            case -2:
                          return;
            default:
                           return;
        }
    }
}
