package com.caltatix.karolgsininternet;

import android.widget.Toast;

final class Audio613072$19 implements Runnable {
final Audio613072 this$0;

Audio613072$19(Audio613072 this$0) {
    super();
    this.this$0 = this$0;
  }

@Override
public final void run() {
    // Dialog 3 is removed before the toast, so it does not stay open after the failure.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
