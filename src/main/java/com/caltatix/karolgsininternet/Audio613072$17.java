package com.caltatix.karolgsininternet;

final class Audio613072$17 implements TrackInfoCallback {
final Audio613072 this$0;
final AudioItem val$item;

Audio613072$17(Audio613072 this$0, AudioItem audioItem) {
    super();
    this.this$0 = this$0;
    this.val$item = audioItem;
  }

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    this$0.purgeRejectedDescriptions();
    this$0.trackInfoTitle = val$item.title;
    // With no track info, artist, album and year are cleared, so values from an earlier track are
    // not shown.
    if (trackInfo != null) {
        this$0.trackInfoArtist = trackInfo.artist;
        this$0.trackInfoAlbum = trackInfo.album;
        this$0.trackInfoYear = trackInfo.year;
      } else {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
      }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.rejectCurrentDescription();
    // All fields are set before the view update and showDialog(2), so both read the new values.
    this$0.trackInfoShowing = true;
    this$0.updateCurrentTrackInfoView();
    this$0.showDialog(2);
  }
}
