package com.caltatix.karolgsininternet;

/**
 * Download callback for one audio item: metadata updates the track info, and error codes -1 and -3
 * keep the returned text.
 */
final class Audio613071$16
implements Downloader.DownloadCallback {
    final Audio613071 this$0;

    final AudioItem val$a;

    Audio613071$16(Audio613071 audio613071, AudioItem audioItem) {
        this.val$a = audioItem;
		this.this$0 = audio613071;
       }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
		this.this$0.showTrackInfo(this.val$a, metadata);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        switch(paramInt) {
            case -1:
            case -3:
                         // Kept so the page received in place of audio can be looked at later;
                         // other codes are dropped.
                         this.this$0.lastBadHtml = paramString;
                          return;
            case -2:
                          return;
            default:
                           return;
        }
    }
}
