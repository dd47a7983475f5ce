package com.caltatix.karolgsininternet;

final class Audio613075$16 implements Downloader.DownloadCallback {
    final Audio613075 this$0;
    final AudioItem val$audioItem;

    Audio613075$16(Audio613075 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata item) {
        this.this$0.showTrackInfo(this.val$audioItem, item);
    }

    @Override
    public final void onError(String url, int what) {
        // Only codes -3 and -1 record the url in streamError. Other codes leave it unchanged.
        if (what == -3) {
            this.this$0.streamError = url;
        } else {
            if (what == -1) {
                this.this$0.streamError = url;
            }
        }
    }
}
