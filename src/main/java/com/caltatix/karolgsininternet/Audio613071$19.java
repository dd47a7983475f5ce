package com.caltatix.karolgsininternet;

import android.widget.Toast;

final class Audio613071$19
implements Runnable {
    final Audio613071 this$0;

    Audio613071$19(Audio613071 audio613071) {
        this.this$0 = audio613071;
       }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
