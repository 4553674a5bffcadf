package com.evnevo.kumpulandoasehariharilengkapdansuara;

import android.os.AsyncTask;

import java.io.File;

// Deletes the file at the given path off the main thread and reports the outcome on it.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
