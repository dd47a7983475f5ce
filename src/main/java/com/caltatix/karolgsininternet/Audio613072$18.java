package com.caltatix.karolgsininternet;

final class Audio613072$18 implements Runnable {
final Audio613072 this$0;
final AudioItem val$item;

Audio613072$18(Audio613072 this$0, AudioItem audioItem) {
    super();
    this.this$0 = this$0;
    this.val$item = audioItem;
  }

@Override
public final void run() {
    this$0.removeDialog(3);
    this$0.purgeRejectedDescriptions();
    this$0.updateCurrentTrackInfoView();
    // Used when no track info is available. Artist, album, year and shoutcast are cleared, and
    // only the title and description come from the item.
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.rejectCurrentDescription();
    this$0.trackInfoShowing = true;
    this$0.showDialog(2);
  }
}
