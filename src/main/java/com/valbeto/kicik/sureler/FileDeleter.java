/*
 * One-shot AsyncTask: it deletes only the first path given to execute, and the result comes from
 * File.delete, which is false when nothing was deleted.
 */
package com.valbeto.kicik.sureler;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread whether it was
 * deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        // The callback is called without a null check, so it must not be null.
        callback.onDeleted(success);
    }
}
