/*
 * Deletes the given paths on AsyncTask's worker thread and hands one success flag to the callback
 * in onPostExecute on the main thread. doInBackground keeps going after a failed delete, so every
 * path is tried and one failure makes the whole result false.
 */
package com.ixlerel.dev5820.app713352;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths on a worker thread and reports on the main thread. The result is true
 * when none of the files exists any more afterwards.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {

        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        if (paths != null) {
            for (String path : paths) {
                // Null and empty paths are skipped without affecting the result; no paths at all
                // give true.
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    // A file that is already gone counts as deleted.
                    if (!file.delete() && file.exists()) {
                        success = false;
                    }
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            // A null result is reported as failure; without a callback the result is dropped.
            callback.onDeleted(success != null && success);
        }
    }
}
