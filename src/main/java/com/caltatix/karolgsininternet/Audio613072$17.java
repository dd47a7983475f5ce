package com.caltatix.karolgsininternet;

final class Audio613072$17 implements TrackInfoCallback {
final Audio613072 owner;
final AudioItem item;

Audio613072$17(Audio613072 audio613072, AudioItem audioItem) {
    super();
    this.owner = audio613072;
    this.item = audioItem;
  }

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.purgeRejectedDescriptions();
    owner.trackInfoTitle = item.title;
    // With no track info, artist, album and year are cleared, so values from an earlier track are
    // not shown.
    if (trackInfo != null) {
        owner.trackInfoArtist = trackInfo.artist;
        owner.trackInfoAlbum = trackInfo.album;
        owner.trackInfoYear = trackInfo.year;
      } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.rejectCurrentDescription();
    // All fields are set before the view update and showDialog(2), so both read the new values.
    owner.trackInfoShowing = true;
    owner.updateCurrentTrackInfoView();
    owner.showDialog(2);
  }
}
