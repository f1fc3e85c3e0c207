/*
 * Each path given to execute() is tried in turn, its outcome is folded into one flag, and
 * onPostExecute passes that flag to the callback supplied at construction.
 */
package com.garlevel.abdulwadood.hanif;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and reports on the main thread whether all are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that was already absent counts as deleted; &= keeps the loop going after a
            // failure, so every path is tried and one undeletable file makes the result false.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
