package com.caltatix.karolgsininternet;

import android.widget.Toast;

final class Audio613070$19
    implements Runnable
{
    final Audio613070 this$0;

    Audio613070$19(Audio613070 audio613068)
    {
        this$0 = audio613068;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first so the toast is not hidden
        // behind it.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
