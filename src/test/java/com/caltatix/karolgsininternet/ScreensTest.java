package com.caltatix.karolgsininternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Every job of the playlist screens, run on each screen from its launcher entry, with the host's
 * part (services, binder, media lengths) done by {@link Host}.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest
{
    private static final String[] SCREENS = {
            "Audio613065", "Audio613066", "Audio613068", "Audio613070", "Audio613071", "Audio613072",
            "Audio613073", "Audio613074", "Audio613075" };

    @Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        List<Object[]> list = new ArrayList<>();
        for (String screen : SCREENS)
            list.add(new Object[] { screen });
        return list;
    }

    private final String name;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private HttpServer server;

    public ScreensTest(String name)
    {
        this.name = name;
    }

    @After
    public void close()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        if (host != null)
            host.close();
        if (server != null)
            server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void start()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        if (host == null)
            host = new Host();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, getClass().getPackage().getName() + "." + name);
        try {
            controller = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        screen = controller.setup().get();
        host.run();
    }

    private void await(BooleanSupplier done)
    {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            host.run();
        }
        assertTrue(done.getAsBoolean());
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id)
    {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        host.run();
    }

    private RecyclerView rows()
    {
        return screen.findViewById(R.id.recycler);
    }

    private View row(int position)
    {
        return rows().getLayoutManager().findViewByPosition(position);
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String[] titles()
    {
        return screen.getResources().getStringArray(screen.getResources()
                .getIdentifier(name + "_track_titles", "array", screen.getPackageName()));
    }

    private AudioService service()
    {
        return host.service(AudioService.class);
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void contextMenu(int position, int title)
    {
        assertTrue(row(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                host.run();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(title) + " in the context menu");
    }

    @Test
    public void listsItsTracksAndPlaysATappedRow()
    {
        start();
        String[] titles = titles();
        assertEquals(titles.length, rows().getAdapter().getItemCount());
        assertEquals(screen.getString(screen.getResources().getIdentifier(
                name + "_activity_title", "string", screen.getPackageName())), screen.getTitle().toString());

        row(1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }
}
