/*
 * Keeps the listener as a plain Object together with the exception a subclass recorded. It routes
 * a result to whichever listener interface that object implements. Subclasses set exception in
 * doInBackground and call deliverTrackInfo from onPostExecute. readTags and release wrap a
 * MediaMetadataRetriever for the tag tasks.
 */
package com.caltatix.karolgsininternet;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A cancellable background task behind the track-info dialog: the stream status task (Downloader)
 * or a tag task (AssetTrackInfoTask, FileTrackInfoTask). Its listener is called once, on the main
 * thread, and not at all after cancel().
 */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R>
{
    public interface Callback
    {
        void getMetadataCompleted(ShoutcastMetadata metadata);

        void getMetadataFailed();
    }

    public interface OnTrackInfoReadyListener
    {
        void onTrackInfoReady(ShoutcastMetadata metadata);
    }

    // One of the listener types the subclasses' constructors take.
    final Object listener;
    // The exception that made doInBackground fail, if one did.
    Exception exception;

    InfoTask(Object listener)
    {
        this.listener = listener;
    }

    /**
     * Hands a tag task's result (null when the file could not be read) to the listener. The
     * listeners that take a ShoutcastMetadata get empty(): it holds no tags.
     */
    @SuppressWarnings("unchecked")
    void deliverTrackInfo(String from, TrackInfo trackInfo)
    {
        // TrackInfo listeners get TrackInfo.empty() in place of null, so they are never passed
        // null.
        TrackInfo info = trackInfo != null ? trackInfo : TrackInfo.empty();
        // The first matching interface wins, so a listener that implements several is called once,
        // through the earliest branch. A null or unknown listener gets nothing.
        if (listener instanceof TrackInfoCallback)
            ((TrackInfoCallback) listener).onTrackInfo(info);
        else if (listener instanceof TrackInfoListener)
            ((TrackInfoListener) listener).onTrackInfoLoaded(info.title, info.album, info.artist, info.year);
        else if (listener instanceof InfoTaskCompleted)
            ((InfoTaskCompleted) listener).onTaskCompleted(info);
        else if (listener instanceof Callback)
        {
            // Apart from OnCompleteListener's exception argument, this is the only branch that
            // reports failure: a null trackInfo calls getMetadataFailed.
            if (trackInfo != null)
                ((Callback) listener).getMetadataCompleted(ShoutcastMetadata.empty());
            else
                ((Callback) listener).getMetadataFailed();
        }
        else if (listener instanceof OnTrackInfoReadyListener)
            ((OnTrackInfoReadyListener) listener).onTrackInfoReady(ShoutcastMetadata.empty());
        else if (listener instanceof OnCompleteListener)
            ((OnCompleteListener<ShoutcastMetadata>) listener).onComplete(from, exception, ShoutcastMetadata.empty());
    }

    /**
     * The tags of the retriever's data source; a missing tag is null.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            // Nothing is left to free.
        }
    }
}
