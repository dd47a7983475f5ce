package com.caltatix.karolgsininternet;

final class Audio613075$18 implements Runnable {
    final Audio613075 owner;
    final AudioItem item;

    Audio613075$18(Audio613075 audio613075, AudioItem audioItem) {
        this.owner = audio613075;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Used when no track info is available: artist, album, genre and comment are always empty,
        // and only the title and description come from item.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.clearPendingTrackItem();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
