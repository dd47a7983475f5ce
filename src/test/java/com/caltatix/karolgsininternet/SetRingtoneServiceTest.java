/*
 * Runs SetRingtoneService on one intent at a time and checks what each run leaves behind: the
 * audio copied into a public directory, the media row inserted for it, the system default for the
 * chosen kind, and the local broadcast sent. MediaRows is registered under the media authority
 * before any run and records each insert in order, so the Nth run that succeeds owns row N. The
 * receiver registered in listen() collects broadcast actions. run() calls onHandleIntent on the
 * test thread and then drains the main looper, so every broadcast has arrived before the
 * assertions read actions.
 */
package com.caltatix.karolgsininternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric's own FakeMediaProvider models scoped storage and refuses the DATA column, which a
 * targetSdk 28 (legacy storage) app may write; so the test registers a small provider of its own
 * for the media authority: the host's part, standing in for MediaStore. Robolectric's
 * RingtoneManager writes the default straight to Settings.System.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Every extra key and both broadcast actions are built from this prefix; if they differ from
     * the names the service uses, the extras are not read and the receiver stays silent.
     */
    private static final String PREFIX = "com.caltatix.karolgsininternet.SetRingtoneService.";
    /**
     * Passed as the AUDIO_FOLDER extra, and also used to open the same asset for the expected copy
     * size, so TRACK must exist under this folder.
     */
    private static final String FOLDER = "Audio613065/playlist_1056546_683406_613065";
    private static final String TRACK = "track1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in delivery order; JUnit makes a new instance per test, so each test starts with an
     * empty list.
     */
    private final List<String> actions = new ArrayList<>();
    private MediaRows media;

    /** Keeps the inserted rows; row N gets the uri content://media/external/audio/media/N. */
    public static class MediaRows extends ContentProvider
    {
        /**
         * Index i holds the (i+1)th insert, because insert numbers rows from 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // The tests only inspect the recorded rows, so no query results are supplied.
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }

    @Before
    public void listen()
    {
        // Must come before any run so that resolver calls to the media authority reach MediaRows
        // and not Robolectric's own provider.
        media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent that carries categories matches only a filter holding all of them, so this
        // lets broadcasts tagged with the default category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    private void run(AudioItem item, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Calling onHandleIntent directly means the work has finished when it returns, with no
        // queue or worker thread to wait for.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts over through a main-looper handler; without
        // idling, actions would still be empty when it is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Uri row(int id)
    {
        // The expected uri for a MediaRows id; for example, row(2) gives .../audio/media/2,
        // matching the second insert.
        return Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);
    }

    @Test
    public void eachKindBecomesTheDefaultOfThatKind() throws Exception
    {
        long size;
        try (InputStream in = app.getAssets().open(FOLDER + "/" + TRACK)) {
            // Skipping as far as possible returns the bytes passed over, which gives the asset's
            // full length as the expected size of each copy.
            size = in.skip(Long.MAX_VALUE);
        }
        // The three arrays are parallel: index i pairs a ringtone type with its public directory
        // and its flag column.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int i = 0; i < 3; i++) {
            run(new AudioItem(TRACK, "Tone", "", AudioItem.Type.ASSET), types[i]);

            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), TRACK);
            // Each run inserts exactly one row, so run i's row is at index i.
            ContentValues row = media.rows.get(i);
            assertEquals(size, copy.length());
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            // getAsBoolean returns null for an absent key, so all three flags must be written; for
            // example, at i = 1 only IS_NOTIFICATION may be true.
            for (int j = 0; j < 3; j++)
                assertEquals(i == j, row.getAsBoolean(flags[j]));
        }
        // Each kind keeps its own row
        for (int i = 0; i < 3; i++)
            assertEquals(row(i + 1), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        // One RINGTONE_SET per run, and no ERROR.
        assertEquals(3, actions.size());
        assertTrue(actions.stream().allMatch((PREFIX + "RINGTONE_SET")::equals));

        // A local file (not an asset) is copied the same way
        File local = new File(app.getFilesDir(), "local.wav");
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        // The FILE type takes an absolute path rather than an asset name.
        run(new AudioItem(local.getAbsolutePath(), "Local", "", AudioItem.Type.FILE),
                RingtoneManager.TYPE_RINGTONE);
        File copy = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES), "local.wav");
        // The three bytes written above.
        assertEquals(3, copy.length());
        // The fourth insert now backs the ringtone default, replacing row 1.
        assertEquals(row(4), RingtoneManager.getActualDefaultRingtoneUri(app, types[0]));
        assertEquals(PREFIX + "RINGTONE_SET", actions.get(3));
    }

    @Test
    public void missingAssetBroadcastsError()
    {
        run(new AudioItem("missing.wav", "Gone", "", AudioItem.Type.ASSET),
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(1, actions.size());
        assertEquals(PREFIX + "ERROR", actions.get(0));
        // The failed run sets no default, so it still reads null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The error comes before any insert.
        assertTrue(media.rows.isEmpty());
    }
}
