/*
 * Every test runs once per screen in SCREENS through the parameterized runner. Each screen is
 * started from a MAIN/LAUNCHER intent naming its class, and Host.run is called after each start,
 * click, menu pick and wait step, so the host's work is applied before assertions. Helpers find
 * rows and text and look up the screen's own resources, whose names start with the screen name.
 * Some tests tear down both the activity and the Host and start again. The network tests serve an
 * m3u list and a status page from a local HttpServer on a fixed port.
 */
package com.caltatix.karolgsininternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
    /**
     * Each name is a simple class name in this package and also the prefix of that screen's
     * resources, for example Audio613065_track_titles.
     */
    private static final String[] SCREENS = {
            "Audio613065", "Audio613066", "Audio613068", "Audio613070", "Audio613071", "Audio613072",
            "Audio613073", "Audio613074", "Audio613075" };

    /**
     * name = "{0}" labels each run with its screen name.
     */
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

    /**
     * Tears down the activity first, then the host, then the server, each only if the test created
     * it.
     */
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
        // start may be called twice in one test. The earlier activity is destroyed, and the host
        // is kept unless the test has set it to null.
        if (controller != null)
            controller.pause().stop().destroy();
        if (host == null)
            host = new Host();
        // The component is this package's name plus the screen name, and buildActivity loads that
        // same class.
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

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds, running the host between checks,
     * then fails if the condition still does not hold.
     */
    private void await(BooleanSupplier done)
    {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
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
        shadowOf(screen).clickMenuItem(id);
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

    /**
     * The array is looked up by name at run time because each screen has its own, for example
     * Audio613066_track_titles.
     */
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
        pick(position, title);
        host.run();
    }

    /**
     * The long press must be handled. The context menu then appears as the latest AlertDialog,
     * whose list entries are MenuItems matched by their title text. pick does not run the host;
     * contextMenu does.
     */
    private void pick(int position, int title)
    {
        assertTrue(row(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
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
        // The tapped row becomes the playing track. "0:03" is the track length written as minutes
        // and seconds.
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void pausesStopsSkipsAndSeeksThroughTheService()
    {
        start();
        String[] titles = titles();
        row(0).performClick();
        host.run();

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The current time blinks while paused
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Advancing 600 ms of main-looper time must toggle the time view's visibility at least
        // once.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(before != time.getVisibility());
        // It stops with the screen and starts again with it
        controller.pause().stop();
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        controller.restart().resume();
        host.run();
        // The first 600 ms lets blinking start again. The state is then sampled and must change
        // within the next 500 ms.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        before = time.getVisibility();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(before != time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        // Once playing again the time shows steadily instead of blinking.
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as for a drag. A position of 2000 ms
        // is shown as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service().getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stop resets the shown time to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    private int icon(int id)
    {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRememberedAcrossStarts()
    {
        start();
        click(R.id.indicator_repeat);
        // The first click on the repeat button goes to ONE_TRACK with the repeat-one icon. The
        // menu then sets ALL_TRACKS, whose icon is checked after the restart.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // A new process: a new service takes the modes from the screen's saved choice
        controller.pause().stop().destroy();
        controller = null;
        host.close();
        host = null;
        start();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));

        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    private String shared()
    {
        // The share may be wrapped in a chooser. Either way the inner SEND intent carries the
        // text.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu()
    {
        start();
        String[] titles = titles();
        menu(R.id.share);
        // With nothing played the text names the app. After a track plays it names that track. The
        // context menu shares the long-pressed row, not the playing one.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), shared());

        row(0).performClick();
        host.run();
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, titles[0]), shared());

        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, titles[1]), shared());
    }

    /** The track-info dialog's field, or null when it is hidden. */
    private static String field(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Opens a row's track info and waits for the dialog that shows its title. */
    private Dialog trackInfo(int position)
    {
        // The title is read from the adapter before the menu opens. startsWith allows further text
        // after the title in the dialog's title field.
        String title = ((AudioItem) ((PlaylistAdapter) rows().getAdapter()).getItem(position)).title;
        contextMenu(position, R.string.audio_context_menu_track_info);
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    && field(dialog, R.id.title_text).startsWith(title);
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTrackInfoAndKeepsItAcrossARotation()
    {
        start();
        String[] titles = titles();
        row(1).performClick();
        host.run();
        Dialog info = trackInfo(0);
        String description = field(info, R.id.description_text);

        // recreate replaces the activity instance, so screen must be fetched again. The restored
        // dialog has to be a new object with the same title and description, and the now-playing
        // title must still be row 1's.
        controller.recreate();
        screen = controller.get();
        host.run();
        // Android shows a managed dialog again after recreation; Robolectric's showDialog keeps no
        // managed state, so the host's part is to show dialog 2 as Android would.
        screen.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertTrue(field(restored, R.id.title_text).startsWith(titles[0]));
        assertEquals(description, field(restored, R.id.description_text));
        assertEquals(titles[1], text(R.id.track_title));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void restoresATrackInfoLookupBeforeTheListIsLoadedAgain() throws Exception
    {
        serve();
        start();
        // pick, unlike contextMenu, does not run the host, so the lookup is still pending when the
        // activity is recreated.
        pick(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // Android shows the managed progress dialog again at once; the list comes later
        screen.showDialog(3);
        host.run();
        // Without the list's folder the asset can't be read, and the progress dialog is removed
        assertNull(shadowOf(screen).getDialogById(3));
        // Three rows: the two entries of the default list plus the screen's one other track, the
        // same arithmetic as the refresh test, where one entry gives 2 rows.
        assertEquals(3, rowCount());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps()
    {
        // MediaRows is registered under MediaStore's authority so the ringtone steps have a
        // provider for their media rows, and external storage is reported as mounted.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaRows.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for write-settings makes the first menu pick start at the write-settings
        // explanation.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), AppOpsManager.MODE_ERRORED);

        // Write-settings step: the screen explains, then opens the system's settings page
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The op is set to allowed before the result arrives, so the screen finds the permission
        // when it checks again and moves on to the storage step.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();

        // Storage step: the system asks, the user grants
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Until storage is granted no notification sound has been set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // With both permissions in place the other kinds are set at once
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // Now that both permissions are held, alarm and ringtone are set with no further dialogs.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        contextMenu(0, R.string.audio_context_menu_ringtone);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    /** The remote list, a remote file and a stream's status page, as the test config names them. */
    private volatile String list = "#EXTM3U\n#EXTINF:60,Remote song\nhttp://localhost:18089/song.wav\n"
            + "#EXTINF:-1,Radio\nhttp://localhost:18089/live\n";

    /**
     * One context answers every path. .m3u paths get the current list, "/7.html" gets the status
     * page, and anything else gets 404 with no body. list is read on every request, so changes
     * made later in a test are served. Every response asks for the connection to be closed.
     */
    private void serve() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 18089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith(".m3u") ? list
                    : "/7.html".equals(path) ? "<html><body>3,1,9,100,2,128,Live song</body></html>" : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".m3u") ? "audio/x-mpegurl" : "text/html");
            exchange.getResponseHeaders().set("Connection", "close");
            // A length of -1 tells HttpServer there is no body. 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    private int rowCount()
    {
        return rows().getAdapter().getItemCount();
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void refreshExpandsAndSavesTheListThatTheNextStartLoads() throws Exception
    {
        // With a single remote entry the screen starts with 2 rows.
        list = "#EXTM3U\n#EXTINF:60,Remote song\nhttp://localhost:18089/song.wav\n";
        serve();
        start();
        assertEquals(2, rowCount());
        // The first start saved the expanded list to a file named after the screen.
        assertTrue(new File(screen.getFilesDir(), name + "_playlist.json").exists());

        // The appended entry appears only after refresh fetches the list again: 2 rows become 3.
        list += "#EXTINF:60,Another song\nhttp://localhost:18089/another.wav\n";
        menu(R.id.refresh);
        assertEquals(3, rowCount());

        // The next start loads the saved list, without the server
        server.stop(0);
        server = null;
        controller.pause().stop().destroy();
        controller = null;
        host.close();
        host = null;
        start();
        // 3 and not 2 shows that the refreshed list was saved over the first one.
        assertEquals(3, rowCount());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void showsARemoteFilesTagsAndALiveStreamsStatus() throws Exception
    {
        serve();
        // The retriever returns these tags for the remote song's URL, which is the track at row 1.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:18089/song.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:18089/song.wav"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
        start();
        Dialog info = trackInfo(1);
        // On these three screens the artist and album fields stay hidden, so field returns null.
        boolean showsTags = !name.equals("Audio613065") && !name.equals("Audio613072") && !name.equals("Audio613074");
        assertEquals(showsTags ? "Remote artist" : null, field(info, R.id.artist_text));
        assertEquals(showsTags ? "Remote album" : null, field(info, R.id.album_text));

        // A new screen (Robolectric's showDialog skips onPrepareDialog for a dialog it has shown)
        start();
        info = trackInfo(2);
        // Row 2 is the live entry. The expected text formats metadata_current_listeners with 3 and
        // 2, which must come from the served status page.
        assertTrue(field(info, R.id.shoutcast_text).contains(
                screen.getString(R.string.metadata_current_listeners, 3, 2)));
    }
}
