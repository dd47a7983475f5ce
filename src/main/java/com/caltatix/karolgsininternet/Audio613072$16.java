package com.caltatix.karolgsininternet;

final class Audio613072$16 implements Downloader.DownloadCallback {
final Audio613072 owner;
final AudioItem item;

Audio613072$16(Audio613072 audio613072, AudioItem audioItem) {
    super();
    this.owner = audio613072;
    this.item = audioItem;
  }

@Override
public final void onMetadata(ShoutcastMetadata metadata) {
    owner.showTrackInfoDialog(item, metadata);
  }

@Override
public final void onError(String message, int code) {
    // Only codes -3 and -1 keep the message in lastBadHtml; any other error code is dropped without
    // effect.
    if (code == -3 || code == -1) {
        owner.lastBadHtml = message;
      }
  }
}
