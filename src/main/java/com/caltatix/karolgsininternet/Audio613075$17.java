/*
 * Fills the owner's track-info fields once a lookup returns, then shows dialog 2. It closes dialog
 * 3 and clears the pending task and item. The title and description come from the item. Artist,
 * album and genre come from trackInfo, or are empty strings when trackInfo is null, and the
 * comment is always empty.
 */
package com.caltatix.karolgsininternet;

final class Audio613075$17 implements TrackInfoCallback {
    final Audio613075 owner;
    final AudioItem item;

    Audio613075$17(Audio613075 audio613075, AudioItem audioItem) {
        this.owner = audio613075;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        // trackInfoReady is set only after every info field has been assigned, just before dialog
        // 2 is shown.
        this.owner.trackInfoReady = true;
        this.owner.clearPendingTrackItem();
        this.owner.showDialog(2);
    }
}
