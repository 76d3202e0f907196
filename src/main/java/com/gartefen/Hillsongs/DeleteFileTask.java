/*
 * Runs File.delete on each given path on a background thread, then passes the combined result to
 * the listener on the main thread.
 */
package com.gartefen.Hillsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells the listener whether all
 * of them went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleteFinished(boolean success);
    }

    private final DeleteListener listener;

    public DeleteFileTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= always evaluates the delete, so one failure does not stop the remaining paths. No
            // paths at all gives true, and a folder that still holds files fails to delete.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null listener simply discards the result.
        if (null != listener) {
            listener.onDeleteFinished(success);
        }
    }
}
