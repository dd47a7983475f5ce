/*
 * Download callback tied to one owner and one item. It passes stream metadata to the owner's
 * showTrackInfo for that item. For error codes -3 and -1 it records the failing URL in the owner's
 * lastBadHtml field.
 */
package com.caltatix.karolgsininternet;

final class Audio613075$16 implements Downloader.DownloadCallback {
    final Audio613075 owner;
    final AudioItem item;

    Audio613075$16(Audio613075 audio613075, AudioItem audioItem) {
        this.owner = audio613075;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int what) {
        // Only codes -3 and -1 record the url in lastBadHtml. Other codes leave it unchanged.
        if (what == -3) {
            this.owner.lastBadHtml = url;
        } else {
            if (what == -1) {
                this.owner.lastBadHtml = url;
            }
        }
    }
}
