/*
 * Calls File.delete on the first path on an AsyncTask worker thread and hands the result to an
 * optional DeleteListener from onPostExecute, on the main thread.
 */
package com.caltatix.karolgsininternet;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener
    {
        void onDeleted(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // False when no path is given, the path is null, or delete() fails, as it does for a
        // missing file.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (listener != null) {
            listener.onDeleted(deleted);
        }
    }
}
