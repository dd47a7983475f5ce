package com.caltatix.karolgsininternet;

final class Audio613075$17 implements TrackInfoCallback {
    final Audio613075 this$0;
    final AudioItem val$audioItem;

    Audio613075$17(Audio613075 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Every info field is assigned before showDialog(2). A null trackInfo gives empty strings,
        // so nothing from an earlier track remains in these fields.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.infoTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        this.this$0.resetTrackInfoScroll();
        // Set to true before the dialog is shown.
        this.this$0.trackInfoReady = true;
        this.this$0.clearPendingTrackItem();
        this.this$0.showDialog(2);
    }
}
