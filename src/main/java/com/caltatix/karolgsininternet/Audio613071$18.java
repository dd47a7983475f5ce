package com.caltatix.karolgsininternet;

final class Audio613071$18
implements Runnable {
    final Audio613071 this$0;

    final AudioItem val$a;

    Audio613071$18(Audio613071 audio613071, AudioItem audioItem) {
        this.val$a = audioItem;
		this.this$0 = audio613071;
       }

    @Override
    public final void run() {
  	     this.this$0.removeDialog(3);
         this.this$0.stopBlinking();
         this.this$0.clearTrackInfoLayout();
         this.this$0.trackInfoTitle = this.val$a.title;
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
         this.this$0.trackInfoShoutcast = "";
         this.this$0.trackInfoDescription = this.val$a.description;
         this.this$0.updateTrackInfoDisplay();
         this.this$0.trackInfoShowing = true;
         this.this$0.showDialog(2);
    }
}
