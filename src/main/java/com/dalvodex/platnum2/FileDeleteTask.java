package com.dalvodex.platnum2;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener theListener) {
        listener = theListener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; further arguments are ignored.
        File file = new File(paths[0]);
        // A file that was already missing counts as deleted, so only a file still present
        // afterwards reports failure.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
