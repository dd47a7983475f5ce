/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the track, its
 * asset folder and the sound kind from PREFIX-named extras and hands them to setSound. setSound
 * maps the kind to a public folder and a MediaStore flag, streams the track there, registers it
 * and sets it as the system default. Any exception along the way becomes the ERROR broadcast.
 */
package com.caltatix.karolgsininternet;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the shared
 * folder of that kind, adds it to MediaStore and sets it as the default. Started by the screens
 * after their own checks; the outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Namespaces both the intent extras and the result actions, so senders and receivers must use
     * the same strings.
     */
    private static final String PREFIX = "com.caltatix.karolgsininternet.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the ringtone kind is used.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String action = PREFIX + "RINGTONE_SET";
        // Catching Exception, not only IOException, also turns a missing item or a failed
        // MediaStore or settings call into the ERROR broadcast.
        try {
            setSound(item, folder, type);
        } catch (Exception e) {
            e.printStackTrace();
            action = PREFIX + "ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        String directory;
        String flagColumn;
        // Each kind picks its public directory and the MediaStore column that marks the row as
        // that kind; any type other than notification or alarm takes the ringtone pair.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }

        // 1. Open the track: an asset under the playlist folder, otherwise a local file
        InputStream in;
        if (item.isAsset()) {
            String filename = item.uri;
            // A missing or empty folder opens the uri at the root of the assets; with folder
            // "audio" and uri "a.mp3" the asset opened is "audio/a.mp3".
            if ((folder != null) && !"".equals(folder))
                filename = folder + "/" + filename;
            in = getAssets().open(filename);
        } else {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        }

        // 2. Copy it into the shared folder for that kind
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The copy is named after the last path segment of the track's uri, so copying the same
        // track again overwrites the earlier file.
        File file = new File(dir, new File(item.uri).getName());
        // The nested finally blocks close the output before the input, and close the input even
        // when opening the output fails.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // 3. Add it to MediaStore marked as that kind
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Falls back to a generic audio type when the extension is absent or unknown to
        // MimeTypeMap.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // All three flags are written false first, so only the chosen kind's column ends up true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(flagColumn, true);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri soundUri = getContentResolver().insert(contentUri, values);
        // A null insert result becomes an exception, so the caller broadcasts ERROR rather than
        // setting a null default.
        if (soundUri == null)
            throw new IOException("MediaStore insert failed for " + file);

        // 4. Make it the default of that kind
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }
}
