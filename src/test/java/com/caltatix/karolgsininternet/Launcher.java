/*
 * For every activity the app declares under MAIN/LAUNCHER, narrowed to one when the screen
 * property is set, show builds it with the kind of intent a launcher sends. It prints the screen's
 * state, taps the first row and prints again. Host.run is called after setup and after the tap,
 * before each print. Each screen gets its own Host, which is closed at the end of show, so one
 * screen's host work does not reach the next.
 */
package com.caltatix.karolgsininternet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start: opens a screen from its MAIN/LAUNCHER entry as Android's launcher does, with the
 * host's part done by {@link Host}, and prints what the screen shows before and after a tap on
 * its first row. {@code -Dscreen=Audio613065} picks one screen; by default each one in turn.
 * Run: {@code mvn -B test -Dtest=Launcher [-Dscreen=Audio613065]}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void start()
    {
        // The empty default means no filter, so every launcher entry is shown.
        String wanted = System.getProperty("screen", "");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Setting the app's own package on the query leaves other packages' launcher entries out.
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            // The check is against "." plus the wanted name, so "Audio613065" matches
            // "com.caltatix.karolgsininternet.Audio613065" but not a class named "XAudio613065".
            if (wanted.isEmpty() || name.endsWith("." + wanted))
                show(name);
        }
    }

    @SuppressWarnings("unchecked")
    private static void show(String name)
    {
        Host host = new Host();
        // FLAG_ACTIVITY_NEW_TASK matches a start from the launcher, which comes from outside any
        // task of the app.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Class<? extends Activity> type;
        try {
            // A name that does not load as a class stops the whole run with IllegalStateException
            // instead of skipping that screen.
            type = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // setup() takes the activity through create, start, resume and visible, so the list is
        // laid out before the host runs.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        host.run();
        System.out.println("== " + name);
        print(screen);
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Only a laid-out row has a holder. With an empty list position 0 gives null, and the tap
        // and second print are skipped.
        RecyclerView.ViewHolder first = rows.findViewHolderForAdapterPosition(0);
        if (first != null) {
            first.itemView.performClick();
            host.run();
            System.out.println("-- after a tap on the first row");
            print(screen);
        }
        host.close();
    }

    static void print(Activity screen)
    {
        System.out.println("title:       " + screen.getTitle());
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Only children attached to the RecyclerView are printed, so rows outside the visible area
        // do not appear.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            View state = row.findViewById(R.id.row_state);
            System.out.println("row " + i + ":       " + text(row, R.id.row_title)
                    + (state.getVisibility() == View.VISIBLE ? "  [current]" : ""));
        }
        System.out.println("now playing: " + text(screen.findViewById(R.id.music_controls), R.id.track_title));
        System.out.println("time:        " + text(screen.findViewById(R.id.music_controls), R.id.time_current)
                + " / " + text(screen.findViewById(R.id.music_controls), R.id.time_total));
        // The line names whichever control is visible: "play" when the play view is VISIBLE,
        // otherwise "pause".
        System.out.println("controls:    "
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                + " button shown");
    }

    private static String text(View parent, int id)
    {
        // String.valueOf prints "null" for a null text instead of throwing.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
