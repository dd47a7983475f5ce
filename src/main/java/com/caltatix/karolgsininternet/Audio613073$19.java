package com.caltatix.karolgsininternet;

import android.widget.Toast;

final class Audio613073$19 implements Runnable {
	final Audio613073 audio;
	Audio613073$19(Audio613073 this$0) {
		audio = this$0;
	}


	/**
	 * Closes dialog 3 and shows a long toast instead of track info.
	 */
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
