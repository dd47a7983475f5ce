package com.caltatix.karolgsininternet;

final class Audio613075$18 implements Runnable {
    final Audio613075 this$0;
    final AudioItem val$audioItem;

    Audio613075$18(Audio613075 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Used when no track info is available: artist, album, genre and comment are always empty,
        // and only the title and description come from val$audioItem.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.clearPendingTrackItem();
        this.this$0.infoTitle = this.val$audioItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
