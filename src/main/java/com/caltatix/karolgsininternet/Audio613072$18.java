/*
 * Shows dialog 2 with only the item's title and description, after closing dialog 3 and clearing
 * the pending task and item.
 */
package com.caltatix.karolgsininternet;

final class Audio613072$18 implements Runnable {
final Audio613072 owner;
final AudioItem item;

Audio613072$18(Audio613072 audio613072, AudioItem audioItem) {
    super();
    this.owner = audio613072;
    this.item = audioItem;
  }

@Override
public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfoTask();
    owner.clearPendingTrackItem();
    owner.trackInfoTitle = item.title;
    // Every other field is blanked.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.trackInfoShowing = true;
    owner.showDialog(2);
  }
}
