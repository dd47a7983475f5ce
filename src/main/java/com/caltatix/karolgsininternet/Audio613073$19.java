/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.caltatix.karolgsininternet;

import android.widget.Toast;

final class Audio613073$19 implements Runnable {
	final Audio613073 owner;
	Audio613073$19(Audio613073 audio613073) {
		owner = audio613073;
	}


	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
