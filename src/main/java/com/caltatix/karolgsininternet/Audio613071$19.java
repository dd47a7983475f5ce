/*
 * Runnable that closes dialog 3 on the owning Audio613071 and shows a long toast saying track info
 * could not be fetched.
 */
package com.caltatix.karolgsininternet;

import android.widget.Toast;

final class Audio613071$19
implements Runnable {
    final Audio613071 owner;

    Audio613071$19(Audio613071 audio613071) {
        this.owner = audio613071;
       }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
