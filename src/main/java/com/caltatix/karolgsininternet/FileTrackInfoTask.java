/*
 * Opens the source in a MediaMetadataRetriever on the AsyncTask worker, choosing the setDataSource
 * overload by prefix, and reads the tags through InfoTask.readTags. The result, or null on
 * failure, goes to InfoTask.deliverTrackInfo on the main thread.
 */
package com.caltatix.karolgsininternet;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path, a file:// URI or an http(s) URL.
 */
public class FileTrackInfoTask extends InfoTask<String, TrackInfo>
{
    /**
     * Set in doInBackground and read in onPostExecute, where it becomes the from argument.
     */
    private String uri;

    /**
     * Each constructor only fixes the listener type. deliverTrackInfo tells the types apart with
     * instanceof.
     */
    public FileTrackInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    public FileTrackInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    public FileTrackInfoTask(InfoTaskCompleted listener)
    {
        super(listener);
    }

    public FileTrackInfoTask(InfoTask.Callback callback)
    {
        super(callback);
    }

    public FileTrackInfoTask(InfoTask.OnTrackInfoReadyListener listener)
    {
        super(listener);
    }

    public FileTrackInfoTask(OnCompleteListener<ShoutcastMetadata> listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else if (uri.startsWith("file://"))
                retriever.setDataSource(Uri.parse(uri).getPath());
            else
                retriever.setDataSource(uri);
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // A missing or unreadable file, or a content:// URI (no Context to open it).
            exception = e;
            // A null uri also ends here, through a NullPointerException from startsWith, so the
            // task still completes with null.
            return null;
        }
        finally
        {
            // Runs on success and on failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        deliverTrackInfo(uri, trackInfo);
    }
}
