/*
 * Deletes a batch of paths on a background thread and reports one overall result on the main
 * thread.
 */
package com.mivorio.dev230101.app279713;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether every
 * file is gone.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that was already absent counts as deleted. &= does not short-circuit, so
            // every path is tried even after one fails, and an empty list answers true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
