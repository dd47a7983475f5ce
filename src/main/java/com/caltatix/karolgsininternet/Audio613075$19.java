package com.caltatix.karolgsininternet;

import android.widget.Toast;

final class Audio613075$19 implements Runnable {
    final Audio613075 owner;

    Audio613075$19(Audio613075 audio613075) {
        this.owner = audio613075;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Only dialog 3 is removed; no info fields or trackInfoReady are changed.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
