/*
 * An AsyncTask that deletes the paths on its background thread and reports one combined result on
 * the main thread.
 */
package com.renverix.El.Alfa.Mera.Woo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files whose paths are given to execute, off the main thread, then tells its callback
 * on the main thread whether every one of them is gone.
 */
public class DeleteTask extends AsyncTask<String,Void,Boolean> {
    public interface DeleteCallback {
        void onDeleteComplete(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;

        for (String path : paths) {
            // The &= still deletes every remaining path after a failure; any failed delete, a
            // missing file included, makes the result false, and no paths at all give true.
            result &= new File(path).delete();
        }
        return (result);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteComplete(result);
    }
}
