/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.caltatix.karolgsininternet;

import android.widget.Toast;

final class Audio613066$19 implements Runnable {
	Audio613066$19(Audio613066 audio613066) { owner = audio613066; }
	final Audio613066 owner;

	@Override 
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
