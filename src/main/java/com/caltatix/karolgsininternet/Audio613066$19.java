package com.caltatix.karolgsininternet;

import android.widget.Toast;

/**
 * Closes dialog 3, then tells the user track info is unavailable.
 */
final class Audio613066$19 implements Runnable {
	Audio613066$19(Audio613066 paramAudio613066) { outer = paramAudio613066; }
	final Audio613066 outer;

	@Override 
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
