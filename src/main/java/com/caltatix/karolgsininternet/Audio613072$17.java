/*
 * Handles a fetched track info result: it closes dialog 3, clears the pending task, fills the
 * owner's track info fields from the item and the result, then shows dialog 2.
 */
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
    owner.clearTrackInfoTask();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
        owner.trackInfoArtist = trackInfo.artist;
        owner.trackInfoAlbum = trackInfo.album;
        owner.trackInfoYear = trackInfo.year;
      } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
    // The Shoutcast field is always cleared here.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    // All fields are set before showDialog(2), so it reads the new values.
    owner.trackInfoShowing = true;
    owner.clearPendingTrackItem();
    owner.showDialog(2);
  }
}
