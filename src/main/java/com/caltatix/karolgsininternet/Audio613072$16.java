package com.caltatix.karolgsininternet;

final class Audio613072$16 implements Downloader.DownloadCallback {
final Audio613072 this$0;
final AudioItem val$item;

Audio613072$16(Audio613072 this$0, AudioItem audioItem) {
    super();
    this.this$0 = this$0;
    this.val$item = audioItem;
  }

@Override
public final void onMetadata(ShoutcastMetadata metadata) {
    this$0.showTrackInfoDialog(val$item, metadata);
  }

@Override
public final void onError(String message, int code) {
    // Only codes -3 and -1 keep the message in lastHtml; any other error code is dropped without
    // effect.
    if (code == -3 || code == -1) {
        this$0.lastHtml = message;
      }
  }
}
