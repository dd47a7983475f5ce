/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.caltatix.karolgsininternet;

import android.widget.Toast;

final class Audio613072$19 implements Runnable {
final Audio613072 owner;

Audio613072$19(Audio613072 audio613072) {
    super();
    this.owner = audio613072;
  }

@Override
public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
