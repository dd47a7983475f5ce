/*
 * Drives Audio613065_PlaylistManager through its EXPAND, LOAD, SAVE and CANCEL intents and records
 * every local broadcast it sends together with the status it stores. start calls onStartCommand
 * directly, then idles the IntentService's worker looper and the main looper, so the job has run
 * and its broadcasts have been delivered before the result string is built. The single test runs
 * the jobs in a fixed order because each step uses the playlist or file the step before it left
 * behind.
 */
package com.caltatix.karolgsininternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The PlaylistManager jobs, through Audio613065_PlaylistManager started with its intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Shared prefix: actions are PM + "action." + name and broadcasts are PM + "broadcast." +
     * name.
     */
    private static final String PM = "com.caltatix.karolgsininternet.Audio613065.PlaylistManager.";
    /**
     * Prefix for the request extras and for the STATUS extra read back from broadcasts.
     */
    private static final String X = "com.caltatix.karolgsininternet.PlaylistManager.extra.";
    private static final String FILE = "Audio613065_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio613065_PlaylistManager manager;
    private int startId;
    /**
     * A negative value leaves the MAX_AGE_MILLISECS extra out, so the manager uses its own
     * default.
     */
    private long maxAge = -1;

    @Before
    public void setUp()
    {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(PM + "broadcast." + name);
        // An intent that carries the DEFAULT category matches only a filter that lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(X + "STATUS");
                // Each broadcast is stored as its short name, plus its STATUS when present, for
                // example "PLAYLIST_NOT_LOADED STALE".
                broadcasts.add(intent.getAction().substring(PM.length() + "broadcast.".length()) +
                        (status != null ? " " + status : ""));
            }
        }, filter);
        // Only create() is called. Each job is started by calling onStartCommand in start, not
        // through the controller.
        manager = Robolectric.buildService(Audio613065_PlaylistManager.class).create().get();
    }

    /** Starts the manager with an intent and waits until its worker thread has handled it. */
    private String start(String action, String filename) throws ReflectiveOperationException
    {
        broadcasts.clear();
        Intent intent = new Intent(PM + "action." + action, null, app, Audio613065_PlaylistManager.class);
        if (filename != null)
            intent.putExtra(X + "FILENAME", filename);
        if (maxAge >= 0)
            intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        if ("EXPAND".equals(action))
            intent.putExtra(X + "FILES_RES_ID", R.array.Audio613065_track_files)
                    .putExtra(X + "TITLES_RES_ID", R.array.Audio613065_track_titles)
                    .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio613065_track_descriptions)
                    .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio613065_track_types)
                    .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // startId goes up on every call, as the ids from Android would.
        manager.onStartCommand(intent, 0, ++startId);
        // mServiceLooper is private to IntentService, so reflection is the way to reach it.
        // Without idling it the job would not run before the assertions.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(manager)).idle();
        // LocalBroadcastManager delivers on the main looper, so the receiver sees nothing until
        // that looper is idled as well.
        ShadowLooper.idleMainLooper();
        // Result format is "broadcasts / stored status", for example "PLAYLIST_EXPANDED,
        // PLAYLIST_SAVED / SAVED".
        return String.join(", ", broadcasts) + " / " + Audio613065_PlaylistManager.readStatus(app);
    }

    @Test
    public void expandSaveLoadAndCancel() throws Exception
    {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.playlistPath = "Audio613065/playlist_1056546_683406_613065";
        shell.ownerClassName = "com.caltatix.karolgsininternet.Audio613065";
        // This shell supplies the owner name that later comes back as the loaded playlist's id.
        Audio613065_PlaylistManager.setLastPlaylist(shell.build());

        // EXPAND from the resource arrays, saved afterwards when asked.
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED / SAVED", start("EXPAND", FILE));
        Playlist expanded = Audio613065_PlaylistManager.getLastPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Tone 2", expanded.getItem(1).title);

        // LOAD a fresh file (default max age one day), a stale one, a missing one, a bad one.
        assertEquals("PLAYLIST_LOADED / FRESH", start("LOAD", FILE));
        Playlist loaded = Audio613065_PlaylistManager.getLastPlaylist();
        // LOAD builds a new Playlist from the file instead of reusing the one kept from EXPAND.
        assertNotSame(expanded, loaded);
        assertEquals(shell.ownerClassName, loaded.id);
        assertEquals(3, loaded.size());
        // The 5 ms sleep with a 1 ms max age makes the file written by EXPAND older than the
        // limit, so LOAD reports STALE.
        Thread.sleep(5);
        maxAge = 1;
        assertEquals("PLAYLIST_NOT_LOADED STALE / STALE", start("LOAD", FILE));
        maxAge = -1;
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND / NOT_FOUND", start("LOAD", "missing.json"));
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            out.write("no playlist".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING / ERROR_LOADING", start("LOAD", "bad.json"));
        // With no filename, LOAD sends the general ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING / ERROR_LOADING", start("LOAD", null));

        // SAVE writes the last playlist; without a filename it fails.
        assertEquals("PLAYLIST_SAVED / SAVED", start("SAVE", "copy.json"));
        assertTrue(app.getFileStreamPath("copy.json").exists());
        // An empty filename fails SAVE the same way a missing one fails LOAD.
        assertEquals("ERROR ERROR_SAVING / ERROR_SAVING", start("SAVE", ""));

        // After a CANCEL this manager cancels what follows.
        start("CANCEL", null);
        // The CANCEL result is not checked. Afterwards both LOAD and EXPAND report a cancelled
        // status instead of doing their work.
        assertEquals("ERROR CANCELLED_LOADING / CANCELLED_LOADING", start("LOAD", FILE));
        assertEquals("ERROR CANCELLED_EXPANDING / CANCELLED_EXPANDING", start("EXPAND", FILE));
    }
}
