package com.caltatix.karolgsininternet;

import android.widget.Toast;

final class Audio613070$19
    implements Runnable
{
    final Audio613070 owner;

    Audio613070$19(Audio613070 audio613070)
    {
        owner = audio613070;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first so the toast is not hidden behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
