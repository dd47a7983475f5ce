/*
 * Reads the tags of a track packaged as an app asset. doInBackground gives MediaMetadataRetriever
 * the descriptor, its start offset and its length, because an asset is only a slice of a larger
 * file. A RuntimeException is stored in the inherited exception field and the result becomes null.
 * onPostExecute passes the result to InfoTask's deliverTrackInfo. The constructors only forward
 * each listener type to InfoTask.
 */
package com.caltatix.karolgsininternet;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its AssetFileDescriptor, which it closes.
 */
public class AssetTrackInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo>
{
    public AssetTrackInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    public AssetTrackInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    public AssetTrackInfoTask(InfoTaskCompleted listener)
    {
        super(listener);
    }

    public AssetTrackInfoTask(InfoTask.Callback callback)
    {
        super(callback);
    }

    public AssetTrackInfoTask(InfoTask.OnTrackInfoReadyListener listener)
    {
        super(listener);
    }

    public AssetTrackInfoTask(OnCompleteListener<ShoutcastMetadata> listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        // Only the first descriptor is read. An empty array throws ArrayIndexOutOfBoundsException
        // before the retriever is created.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length limit reading to this asset's bytes within the shared file, so
            // neighbouring assets are not taken as part of the track.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            exception = e;
            return null;
        }
        finally
        {
            // The retriever is released in finally, so it is freed whether readTags succeeded or
            // threw. The descriptor is closed after it in the same block.
            release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        deliverTrackInfo(null, trackInfo);
    }
}
