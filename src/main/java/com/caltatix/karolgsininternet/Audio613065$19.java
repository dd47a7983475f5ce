package com.caltatix.karolgsininternet;

import android.widget.Toast;

final class Audio613065$19
        implements Runnable
{
    final Audio613065 owner;

    Audio613065$19(Audio613065 audio613065)
    {
        this.owner = audio613065;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first so it does not stay up behind the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
