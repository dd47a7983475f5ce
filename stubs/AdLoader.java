package com.caltatix.karolgsininternet;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens were written against, which is not rebuilt here: it
 * shows no ad. loadAd hides the (empty) ad container; onActivityRestart does nothing.
 */
public final class AdLoader
{
    private AdLoader()
    {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    public static void onActivityRestart()
    {
    }
}
