/*
 * Runnable that removes a dialog and shows a long toast saying track info could not be fetched.
 */
package com.caltatix.karolgsininternet;

import android.widget.Toast;

final class Audio613074$19 implements Runnable
{
	Audio613074$19(final Audio613074 activity)
	{
		owner = activity;
	}

@Override
public final void run()
{
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

	final Audio613074 owner;
}
