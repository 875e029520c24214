/*
 * Deletes the given paths on a worker thread and passes one combined success flag to the listener
 * on the main thread.
 */
package com.miritix.dollyparton;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result back on it.
 */
public class FileDeleteTask extends AsyncTask< String, Void, Boolean >
{
    public interface DeleteResultListener
    {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(final DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override // AsyncTask
    protected Boolean doInBackground(final String... paths)
    {
        boolean deleted = true;
        for (final String path : paths)
        {
            // The non-short-circuit &= still tries every path after a failure, and any failure
            // makes the result false; no paths reports true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override // AsyncTask
    protected void onPostExecute(final Boolean success)
    {
        listener.onResult(success);
    }
}
