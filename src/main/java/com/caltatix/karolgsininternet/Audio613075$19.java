package com.caltatix.karolgsininternet;

import android.widget.Toast;

final class Audio613075$19 implements Runnable {
    final Audio613075 this$0;

    Audio613075$19(Audio613075 audio613075) {
        this.this$0 = audio613075;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Only dialog 3 is removed; no info fields or trackInfoReady are
        // changed.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
