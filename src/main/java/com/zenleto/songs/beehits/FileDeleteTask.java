package com.zenleto.songs.beehits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then says whether it is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is deleted; false also when there was no such file.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Runs on the main thread, so the callback may touch the UI.
        callback.onDeleted(success);
    }
}
