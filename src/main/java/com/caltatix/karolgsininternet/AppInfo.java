/*
 * Looks up the app's display name from the application info: the label string resource when one is
 * set, otherwise the label the package manager reports.
 */
package com.caltatix.karolgsininternet;

import android.content.Context;

/**
 * The app's name, as the share text names it when there is nothing else to say.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /** The string id of the app's label (manifest android:label), 0 for a literal label. */
    public static int getThemeId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the id getThemeId gave. */
    public static String get(Context context, int labelId)
    {
        // labelRes is 0 when the manifest label is a literal string rather than a resource, so the
        // package manager supplies the text in that case.
        if (labelId != 0)
            return context.getString(labelId);
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
