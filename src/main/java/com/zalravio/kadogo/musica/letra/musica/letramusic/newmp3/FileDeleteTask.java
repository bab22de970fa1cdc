/*
 * Deletes the file at the first path given to execute on AsyncTask's background thread, then
 * passes whether it was deleted to the callback on the main thread.
 */
package com.zalravio.kadogo.musica.letra.musica.letramusic.newmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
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
        // Only paths[0] is used; execute with no path throws ArrayIndexOutOfBoundsException here.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.callback != null) {
            this.callback.onDeleted(success);
        }
    }
}
